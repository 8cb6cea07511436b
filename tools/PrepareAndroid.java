/*
 * Reads the main and test AAR lists from the target directory, unpacks their jars into classes and
 * test-classes, and gathers each main AAR's manifest package and res folder. It then runs aapt
 * over the app's resources plus those folders, producing the app R.java and a resource package. It
 * rewrites the app R so its nested classes can be subclassed, and emits one R class per library
 * package whose nested classes extend the app's. A stamp file holding the current lists decides
 * whether jars and resource folders are copied again or reused from the last run.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven before compiling (java tools/PrepareAndroid.java target):
 * unpacks the AARs' classes onto the class paths, links the app's and the AARs' resources with
 * Debian's aapt into R.java and a resource package, gives each library package an R class,
 * and writes the test config Robolectric reads.
 */
public class PrepareAndroid {
    static final String APP_PACKAGE = "com.telvenia.teleromauno";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = target.getParent();
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        // Jars already unpacked into classes are dropped from the test list, so they are not
        // copied a second time into test-classes.
        testAars.removeAll(mainAars);

        Files.createDirectories(target.resolve("tmp"));
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path stamp = target.resolve("aars.stamp");
        String stampText = mainAars + "\n" + testAars;
        // Unpacking is redone when the stamp is absent or differs from the current lists, or when
        // either output lacks an androidx folder. Otherwise the copied jars and res folders from
        // the previous run are reused.
        boolean unpack = !Files.exists(stamp) || !Files.readString(stamp).equals(stampText)
                || !Files.exists(classes.resolve("androidx")) || !Files.exists(testClasses.resolve("androidx"));
        Path resRoot = target.resolve("aar-res");
        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        int index = 0;
        for (Path aar : mainAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                libPackages.add(manifestPackage(zip));
                if (unpack) {
                    unpackJars(zip, classes);
                }
                // The three-digit index prefix (000-x.aar, 001-y.aar) keeps folders from AARs with
                // the same file name apart.
                Path res = resRoot.resolve(String.format("%03d-%s", index++, aar.getFileName()));
                // copyRes returns true whenever the AAR has res entries, even when it skipped
                // copying, so cached folders still reach aapt.
                if (copyRes(zip, res, unpack)) {
                    resDirs.add(res);
                }
            }
        }
        for (Path aar : testAars) {
            if (unpack) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unpackJars(zip, testClasses);
                }
            }
        }
        // An AAR whose manifest has no package attribute yields APP_PACKAGE. Removing it keeps the
        // loop below from overwriting the app's own R.java.
        libPackages.remove(APP_PACKAGE);
        if (unpack) {
            // The stamp is written only after every jar was unpacked, so an exception midway
            // forces a full unpack on the next run.
            Files.writeString(stamp, stampText);
        }

        Path rDir = target.resolve("generated-sources/r");
        // Cleared each run so R files for packages no longer listed do not linger.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // -m makes aapt create package folders under -J, and --auto-add-overlay lets the AAR
        // folders add resources the app's res lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        Process process = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before the R files below are read.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Dropping final from the nested classes lets the library R classes written below extend
        // them.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // Each nested class found yields one subclass, e.g. "public static class string" becomes
        // "public static final class string extends <app package>.R.string {}".
        Matcher types = Pattern.compile("public static class (\\w+)").matcher(r);
        StringBuilder nested = new StringBuilder();
        while (types.find()) {
            nested.append("  public static final class ").append(types.group(1)).append(" extends ")
                    .append(APP_PACKAGE).append(".R.").append(types.group(1)).append(" {}\n");
        }
        // Every library package gets the same body, so library code reading its own R sees the ids
        // aapt assigned in its single pass over all resources.
        for (String pkg : libPackages) {
            Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "package " + pkg + ";\npublic final class R {\n" + nested + "}\n");
        }

        // Written under test-classes so it sits on the test class path.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml")
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Returns an empty list when the file is missing. For example, "a.aar:b.aar\n" on Unix gives
     * [a.aar, b.aar], and blank parts are skipped.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> list = new ArrayList<>();
        if (Files.exists(file)) {
            for (String part : Files.readString(file).trim().split(File.pathSeparator)) {
                if (!part.isBlank()) {
                    list.add(Paths.get(part.trim()));
                }
            }
        }
        return list;
    }

    /**
     * Takes the first package attribute in the manifest text, falling back to APP_PACKAGE when
     * none is found.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry("AndroidManifest.xml");
        String text = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text);
        return m.find() ? m.group(1) : APP_PACKAGE;
    }

    static void unpackJars(ZipFile zip, Path into) throws IOException {
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                    ZipEntry inner;
                    while ((inner = jar.getNextEntry()) != null) {
                        if (inner.isDirectory() || inner.getName().startsWith("META-INF/")) {
                            continue;
                        }
                        Path out = into.resolve(inner.getName());
                        Files.createDirectories(out.getParent());
                        // Copies only the current inner entry, because the stream stops at that
                        // entry's end.
                        Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Copies an AAR's res/ folder, rewritten where the API 29 aapt can't read it as shipped. */
    static boolean copyRes(ZipFile zip, Path into, boolean refresh) throws IOException {
        boolean any = false;
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> files = new LinkedHashMap<>();
        for (ZipEntry entry : Collections.list(zip.entries())) {
            String name = entry.getName();
            if (!name.startsWith("res/") || entry.isDirectory()) {
                continue;
            }
            any = true;
            // Entries are still counted when not refreshing, so the result reflects the AAR's
            // contents rather than whether anything was written.
            if (!refresh && Files.isDirectory(into)) {
                continue;
            }
            // Strips the leading "res/".
            Path out = into.resolve(name.substring(4));
            Files.createDirectories(out.getParent());
            byte[] bytes = zip.getInputStream(entry).readAllBytes();
            // XML is held back until the whole archive is read, since a macro may be used in a
            // file that comes before the one defining it.
            if (name.endsWith(".xml")) {
                String text = new String(bytes, "UTF-8");
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(text);
                while (m.find()) {
                    macros.put(m.group(1), m.group(2));
                }
                files.put(out, text);
            } else {
                Files.write(out, bytes);
            }
        }
        for (Map.Entry<Path, String> file : files.entrySet()) {
            Files.writeString(file.getKey(), fix(file.getValue(), macros, file.getKey().toString()));
        }
        return any;
    }

    static String fix(String text, Map<String, String> macros, String path) {
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            text = text.replace("@macro/" + macro.getKey() + "\"", macro.getValue() + "\"")
                    .replace(">@macro/" + macro.getKey() + "<", ">" + macro.getValue() + "<");
        }
        // Rewrites the remaining forms this aapt rejects. Macro definitions are removed, and id
        // tags become id items. Format is dropped from redeclared android: attributes, and
        // percentage dimens become fraction items. The lStar attribute is renamed and its uses
        // removed, and system colors become a fixed grey.
        text = text.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*></id>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:(\\w+)\" format=\"[^\"]*\"", "<attr name=\"android:$1\"")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:(\\w+)\"", "<attr name=\"android:$1\"")
                .replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>",
                        "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>")
                .replaceAll("\\s+android:lStar=\"[^\"]*\"", "")
                .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                .replaceAll("@android:color/system_\\w+", "#FF808080");
        // In layouts, @id references become @+id, so an id first used there is created rather than
        // missing.
        if (path.contains("/layout")) {
            text = text.replace("\"@id/", "\"@+id/");
        }
        return text;
    }

    /**
     * Reverse order deletes r/a/R.java before r/a and r/a before r, so each folder is empty when
     * its turn comes. Failed deletes are ignored.
     */
    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}

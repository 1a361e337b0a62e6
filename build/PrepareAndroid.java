/*
 * Unpacks each AAR under target/aar/main and target/aar/test and extracts its jars into that
 * scope's classes directory; for main AARs it also patches and gathers the res directory and the
 * manifest package. One aapt run then writes the R sources and the resource package from the
 * project's res plus those directories. The generated R classes get an lStar alias, and a
 * properties file points at the results. The AAR loop fills resDirs and packages, so it must
 * finish before the aapt command is built.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin in generate-sources: unpacks the AARs that
 * maven-dependency-plugin copied to target/aar, puts their classes on the class path
 * (target/classes, test AARs in target/test-classes), runs Debian's aapt for R and the resource
 * package, and writes Robolectric's test_config.properties.
 */
public class PrepareAndroid {
    /**
     * Given to aapt as -I, so android: attributes and resources resolve against it; the file must
     * exist where the build runs.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory; making it absolute keeps the paths passed to aapt and
        // written to the properties file independent of the working directory.
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path exploded = target.resolve("aar-exploded");
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            if (!Files.isDirectory(dir)) continue;
            // Sorting fixes the unpack order, and since unzip replaces existing files, a class
            // present in two AARs ends up as the copy from the AAR that sorts last.
            try (Stream<Path> aars = Files.list(dir).sorted()) {
                for (Path aar : (Iterable<Path>) aars::iterator) {
                    Path out = exploded.resolve(aar.getFileName().toString());
                    unzip(aar, out);
                    List<Path> jars = new ArrayList<>();
                    if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                    if (Files.isDirectory(out.resolve("libs"))) {
                        try (Stream<Path> libs = Files.list(out.resolve("libs"))) {
                            libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                        }
                    }
                    for (Path jar : jars) unzip(jar, classes);
                    Path res = out.resolve("res");
                    Path rtxt = out.resolve("R.txt");
                    if (scope.equals("main") && Files.isDirectory(res)) {
                        fixResources(res);
                        resDirs.add(res);
                    }
                    // Only AARs with a non-empty R.txt add their manifest package, which aapt gets
                    // under --extra-packages so it writes an R class in that package too.
                    if (scope.equals("main") && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                                .matcher(Files.readString(out.resolve("AndroidManifest.xml")));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
        }

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // -m writes each R.java under its package's directories inside -J; with several -S
        // directories aapt gives the earlier ones precedence, so the project's own res wins over
        // AAR resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-S", base.resolve("src/main/res").toString()));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the step before any R.java is patched or the properties file is
        // written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        try (Stream<Path> files = Files.walk(rDir)) {
            for (Path r : (Iterable<Path>) files.filter(p -> p.endsWith("R.java"))::iterator) {
                String text = Files.readString(r);
                // fixResources drops the android:lStar attr, so aapt emits no
                // ColorStateListItem_android_lStar; this adds it as an alias of
                // ColorStateListItem_lStar after the first declaration, and the contains check
                // keeps reruns from adding it twice.
                if (text.contains("ColorStateListItem_lStar") && !text.contains("ColorStateListItem_android_lStar")) {
                    text = text.replaceFirst("(public static final int ColorStateListItem_lStar\\s*=[^;]*;)",
                            "$1\n        public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;");
                    Files.writeString(r, text);
                }
            }
        }

        Path assets = base.resolve("src/main/assets");
        // Placed in test-classes so the file is on the test class path; the custom package is
        // com.weltaren.zuma, the package the app imports R from.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.weltaren.zuma\n"
                + "android_merged_assets=" + assets + "\n");
    }

    /** aapt v1 rewrites: id items in values files, and androidx.core's API 31 android:lStar attribute. */
    static void fixResources(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                String text = Files.readString(f);
                // For example <id name="foo"/> becomes <item name="foo" type="id"/>; only the
                // self-closing form with name as its sole attribute matches, and a file is
                // rewritten only when something changed.
                String fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                if (!fixed.equals(text)) Files.writeString(f, fixed);
            }
        }
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            // Every module-info.class is skipped, so unpacking several jars into one classes
            // directory never copies a module descriptor there.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().endsWith("module-info.class")) continue;
                Path out = to.resolve(e.getName());
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // Parents are created for each file because an archive need not hold entries
                    // for its directories; Files.copy reads only the current entry's bytes from
                    // in.
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}

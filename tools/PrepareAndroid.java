// Prepares the Android libraries for a Maven build (JDK only, run by exec-maven-plugin):
// unpacks each AAR's classes into target/classes (test AARs into target/test-classes), gathers their
// resources for Debian's aapt (v1), packages the app's resources with them, writes the libraries' R
// classes and the manifest and config Robolectric reads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * aapt links against this framework APK, and publicFrameworkAttrs reads its public attributes
     * from the same file, so the attribute filter and the linked ids agree.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static Path base, target;

    /**
     * args[0] is the project directory and args[1] the build output directory; with fewer than two
     * arguments this line throws.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        Path android = Files.createDirectories(target.resolve("android"));
        Path stamp = android.resolve("prepared.stamp");
        // The stamp is written only as main's final step, so a run that fails part way leaves the
        // old stamp and the next run redoes everything; an input that does not exist yet, such as
        // target/classes/androidx before the first unpack, also forces a run.
        if (upToDate(stamp, base.resolve("pom.xml"), base.resolve("src/main/res"), base.resolve("src/main/AndroidManifest.xml"),
                base.resolve("tools/PrepareAndroid.java"), target.resolve("aars"), target.resolve("classes/androidx"))) {
            return;
        }
        Path resRoot = android.resolve("aar-res");
        // Emptying the old tree keeps resources that an updated AAR no longer contains from
        // lingering under its directory and being handed to aapt.
        deleteTree(resRoot);
        Set<String> publicAttrs = publicFrameworkAttrs();
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            // The file names let the test loop skip any AAR that is also a main dependency, whose
            // classes already sit in target/classes.
            mainNames.add(aar.getFileName().toString());
            // The AAR's base name becomes its folder: foo.aar is unpacked to aar-res/foo/res/....
            String name = aar.getFileName().toString().replace(".aar", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackClasses(zip, target.resolve("classes"));
                String pkg = manifestPackage(zip);
                boolean hasRes = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    hasRes = true;
                    Path out = resRoot.resolve(name).resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML is rewritten; PNGs and other binary resources are copied byte for
                    // byte.
                    if (e.getName().endsWith(".xml")) data = rewrite(new String(data, "UTF-8"), publicAttrs).getBytes("UTF-8");
                    Files.write(out, data);
                }
                ZipEntry rtxt = zip.getEntry("R.txt");
                // A package is listed when the AAR brings resources or a non-empty R.txt, so that
                // aapt writes an R class for it through --extra-packages; getSize gives -1 when
                // the size is unknown, which counts as empty here.
                if (pkg != null && (hasRes || (rtxt != null && rtxt.getSize() > 0))) packages.add(pkg);
                if (hasRes) resDirs.add(resRoot.resolve(name).resolve("res").toString());
            }
        }
        StringBuilder testComponents = new StringBuilder();
        for (Path aar : list(target.resolve("aars/test"))) {
            if (mainNames.contains(aar.getFileName().toString())) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                unpackClasses(zip, target.resolve("test-classes"));
                // Each test AAR contributes its <application> children (activities and the like)
                // for splicing into the app's manifest.
                testComponents.append(applicationChildren(zip));
            }
        }
        String manifest = new String(Files.readAllBytes(base.resolve("src/main/AndroidManifest.xml")), "UTF-8");
        // The test components go just before the app's last </application>; a manifest without
        // that tag gives -1 here and substring then throws.
        int end = manifest.lastIndexOf("</application>");
        manifest = manifest.substring(0, end) + testComponents + manifest.substring(end);
        Path merged = android.resolve("AndroidManifest.xml");
        Files.write(merged, manifest.getBytes("UTF-8"));

        Path rDir = target.resolve("generated-sources/r");
        // Clearing the directory keeps R classes of packages that have since left the dependency
        // set out of the generated sources.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = android.resolve("resources.ap_");
        // -m creates the Java package folders under -J and -f lets the old .ap_ be overwritten;
        // the app's res is the first -S, and aapt takes the first match from left to right, so the
        // app's resources win over same-named ones from the AARs.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "--min-sdk-version", "24", "--target-sdk-version", "35",
                "-M", merged.toString(), "-I", FRAMEWORK, "-J", rDir.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        // The app's R class is generated for the manifest anyway and deleted below, so its package
        // is left out of the extra list.
        packages.remove("com.sytetor.companion");
        cmd.add("--extra-packages");
        // The TreeSet yields the packages sorted and joined by colons, such as a.b:c.d; with none
        // left the argument is an empty string.
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the Maven log; a non-zero exit stops the build before
        // the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's own R.java is part of the sources and keeps its ids (res/values/public.xml pins them).
        Files.deleteIfExists(rDir.resolve("com/sytetor/companion/R.java"));

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Robolectric reads this file from the test classpath to find the merged manifest, the
        // packaged resources and the package whose R class to use.
        Files.write(config, List.of("android_merged_manifest=" + merged, "android_resource_apk=" + apk,
                "android_custom_package=com.sytetor.companion"));
        // The stamp must come last: its time has to be later than every file this run unpacked
        // under target/classes/androidx, or the next upToDate check would treat them as changed.
        Files.write(stamp, new byte[0]);
    }

    /** True when the stamp is newer than every file under the inputs (and those exist). */
    static boolean upToDate(Path stamp, Path... inputs) throws IOException {
        if (!Files.exists(stamp)) return false;
        long made = Files.getLastModifiedTime(stamp).toMillis();
        for (Path input : inputs) {
            if (!Files.exists(input)) return false;
            // Files.walk also yields the directories themselves, whose times change when entries
            // are added or removed, so deleting a resource file also forces a run.
            try (var s = Files.walk(input)) {
                if (s.anyMatch(f -> {
                    try {
                        return Files.getLastModifiedTime(f).toMillis() > made;
                    } catch (IOException e) {
                        // A file whose time cannot be read counts as changed, so the check leans
                        // toward rebuilding.
                        return true;
                    }
                })) return false;
            }
        }
        return true;
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list, so a build with no test AARs simply skips that
        // loop; sorting makes the order repeatable.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList(); }
    }

    static void unpackClasses(ZipFile aar, Path out) throws IOException {
        for (ZipEntry e : Collections.list(aar.entries())) {
            String n = e.getName();
            // classes.jar and every jar under libs/ are merged into one tree, and a later jar's
            // class overwrites one of the same name.
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        // Classes and their resources, META-INF/*.kotlin_module among them (Kotlin finds
                        // top-level functions through it); not the jar's own manifest or signatures.
                        String name = c.getName();
                        if (c.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA)")) continue;
                        Path f = out.resolve(c.getName());
                        Files.createDirectories(f.getParent());
                        // Files.copy reads the ZipInputStream only to the end of the current
                        // entry, so getNextEntry then moves on to the next.
                        Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static String manifestText(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        // An AAR without a manifest gives an empty string, so manifestPackage returns null and
        // that AAR adds no R package.
        return m == null ? "" : new String(zip.getInputStream(m).readAllBytes(), "UTF-8");
    }

    static String manifestPackage(ZipFile zip) throws IOException {
        // The first package="..." found anywhere in the text is taken.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifestText(zip));
        return m.find() ? m.group(1) : null;
    }

    static String applicationChildren(ZipFile zip) throws IOException {
        String text = manifestText(zip);
        String pkg = manifestPackage(zip);
        // Group 2 is set only when <application> has a body, so a self-closing or absent tag
        // yields nothing; DOTALL lets the lazy .*? span lines and stop at the first
        // </application>.
        Matcher m = Pattern.compile("<application[^>]*?(/>|>(.*?)</application>)", Pattern.DOTALL).matcher(text);
        if (!m.find() || m.group(2) == null) return "";
        // Their themes live in the test AARs' resources, which are not packaged: the activities keep the app's.
        return m.group(2).replace("android:name=\".", "android:name=\"" + pkg + ".")
                .replaceAll("\\s+android:theme=\"[^\"]*\"", "") + "\n";
    }

    static String rewrite(String xml, Set<String> publicAttrs) {
        // <id name="x"/> is rewritten to the equivalent <item name="x" type="id"/> form.
        xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>");
        // The three passes drop, in turn, android: attributes on elements (with their leading
        // whitespace), style <item> entries naming one together with their value, and <attr
        // name="android:..."/> references, each only when the name is not in publicAttrs.
        xml = dropUnknown(xml, "\\s+android:([A-Za-z_]+)=\"[^\"]*\"", publicAttrs);
        xml = dropUnknown(xml, "(?s)<item name=\"android:([A-Za-z_]+)\"[^>]*?(/>|>.*?</item>)", publicAttrs);
        return dropUnknown(xml, "<attr name=\"android:([A-Za-z_]+)\"\\s*/>", publicAttrs);
    }

    /** Drops each match whose framework attribute (group 1) API 29's framework-res does not make public. */
    static String dropUnknown(String xml, String regex, Set<String> publicAttrs) {
        Matcher m = Pattern.compile(regex).matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, publicAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static Set<String> publicFrameworkAttrs() throws Exception {
        // Merging stderr into the stream being read keeps aapt from blocking on a full error pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // flags=0x40000000 is the resource table's public flag on a spec, so only public framework
        // attributes are collected, by their name after android:attr/.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z_]+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (m.find()) attrs.add(m.group(1));
            }
        }
        p.waitFor();
        return attrs;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse order puts each file ahead of its parent directory, so every directory is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}

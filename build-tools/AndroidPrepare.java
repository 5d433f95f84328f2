/*
 * Android build steps for plain Maven (no Gradle, no Android SDK). Run by exec-maven-plugin in generate-sources:
 *   java build-tools/AndroidPrepare.java key=value ...      (Java 17+ single-file launch; no dependencies)
 *
 *  1. reads the AAR lists written by maven-dependency-plugin:build-classpath (main scope and test scope),
 *  2. unpacks each AAR under work/aars (test AARs under work/test-aars),
 *  3. copies each AAR's classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes),
 *     because Maven never puts an AAR's classes on a class path,
 *  4. rewrites the few resource XML forms that Debian's aapt (v1) rejects (AARs are built with aapt2),
 *  5. runs aapt over the app manifest + app res + every AAR's res: R.java for the app package, R.txt, and the
 *     binary resources APK (resources.ap_); then R.java for every library package from each AAR's R.txt,
 *  6. writes com/android/tools/test_config.properties, which Robolectric reads to find the manifest and the
 *     resources APK (binary resources mode).
 * Skips all work when the inputs did not change since the last run.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrepare {
    /**
     * Arguments from main's key=value pairs, which req and p read, so main must fill this map
     * before calling anything else. If a key appears twice, the later value wins.
     */
    static final Map<String, String> opt = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // Only the first '=' splits, so "a=b=c" gives key a and value "b=c". An argument with no
        // '=', or one starting with '=', is dropped.
        for (String a : args) { int i = a.indexOf('='); if (i > 0) opt.put(a.substring(0, i), a.substring(i + 1)); }
        long t0 = System.currentTimeMillis();
        // Each of these keys is required. p makes the path absolute and normalized, so a missing
        // key throws before any file is touched.
        Path work = p("work"), classes = p("classes"), testClasses = p("testClasses"), gen = p("gen"), testConfig = p("testConfig");
        Path manifest = p("manifest"), res = p("res");
        // When no aapt argument is given, ProcessBuilder looks up plain "aapt" on the PATH. The
        // framework value is passed to aapt as its -I include.
        String pkg = req("package"), aapt = opt.getOrDefault("aapt", "aapt"), framework = req("framework");

        // readList returns an empty list when the list file does not exist, but both arguments
        // must still be given.
        List<Path> mainAars = readList(p("aarList")), testAars = readList(p("testAarList"));

        // --- up-to-date check ---
        StringBuilder in = new StringBuilder(String.join(" ", args)).append('\n');
        // AARs are fingerprinted by path and size. Files.size throws if a listed AAR does not
        // exist.
        for (Path f : concat(mainAars, testAars)) in.append(f).append(':').append(Files.size(f)).append('\n');
        // Resource files, the manifest and the "self" path also add their modification time.
        // Because files() sorts its result, the same tree always gives the same text.
        for (Path f : concat(files(res), List.of(manifest), List.of(p("self"))))
            in.append(f).append(':').append(Files.size(f)).append(':').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        // The text also starts with every argument, so changing any argument changes the stamp and
        // forces a full run.
        String stamp = sha256(in.toString());
        Path stampFile = work.resolve("stamp.txt"), apk = work.resolve("resources.ap_"), extracted = work.resolve("extracted-files.txt");
        // The run is skipped only if the stamp matches and every output exists. Of the extracted
        // class-path files, only the first 50 listed are checked for existence.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk) && Files.exists(testConfig)
                && Files.exists(extracted) && Files.readAllLines(extracted).stream().limit(50).allMatch(l -> Files.exists(Paths.get(l)))) {
            log("up to date (" + mainAars.size() + " AARs, " + testAars.size() + " test AARs)");
            return;
        }
        // remove what the previous run put into target/classes, so that a removed or upgraded AAR leaves nothing behind
        if (Files.exists(extracted)) for (String l : Files.readAllLines(extracted)) Files.deleteIfExists(Paths.get(l));
        // This also deletes stamp.txt. If anything below throws, no stamp is left, and the next
        // run does all the work again.
        deleteTree(work); deleteTree(gen);
        Files.createDirectories(work); Files.createDirectories(gen);
        List<String> extractedFiles = new ArrayList<>();

        // --- AARs ---
        List<String> resDirs = new ArrayList<>();
        // Insertion order is kept. Because of the containsKey check below, the first AAR seen for
        // a package supplies its R.txt.
        Map<String, Path> libRTxt = new LinkedHashMap<>();      // library package -> its R.txt
        for (Path aar : mainAars) {
            // The directory name joins the grandparent directory with the file name minus its
            // extension. For example, .../core/1.3.0/core-1.3.0.aar unpacks to
            // aars/core-core-1.3.0.
            Path dir = work.resolve("aars").resolve(aar.getParent().getParent().getFileName() + "-" + stripExt(aar));
            unzip(aar, dir);
            extractJars(dir, classes, extractedFiles);
            Path libRes = dir.resolve("res");
            // An AAR with no files under res adds its jars only: it gets no -S directory and no
            // library R class.
            if (!files(libRes).isEmpty()) {
                fixResources(libRes);
                resDirs.add(libRes.toString());
                String lp = manifestPackage(dir.resolve("AndroidManifest.xml"));
                // A library that declares the app's own package is skipped, because aapt already
                // writes that package's R.java.
                if (lp != null && !lp.equals(pkg) && !libRTxt.containsKey(lp)) libRTxt.put(lp, dir.resolve("R.txt"));
            }
        }
        for (Path aar : testAars) {
            // Test AARs give only jars to test-classes. Their resources are neither fixed up nor
            // passed to aapt.
            Path dir = work.resolve("test-aars").resolve(stripExt(aar));
            unzip(aar, dir);
            extractJars(dir, testClasses, extractedFiles);
        }
        // The list is written before aapt runs. If aapt then fails, the next run can still delete
        // these files first.
        Files.write(extracted, extractedFiles);

        // --- app resources: a copy, so that the fix-ups never touch src/ ---
        Path appRes = work.resolve("res-app");
        // When res is missing or empty, files() returns nothing, so nothing is copied.
        copyTree(res, appRes);
        fixResources(appRes);

        // --- aapt ---
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
                "--output-text-symbols", work.toString()));
        cmd.add("-S"); cmd.add(appRes.toString());                       // first -S wins: the app overrides libraries
        // Library resource directories follow the order of the main AAR list.
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The command is saved so that the failure message below can point to a file holding it.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // stderr is merged into stdout, and all output is read before waitFor. aapt therefore
        // cannot block on a full, unread pipe.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = proc.waitFor();
        if (!out.isBlank()) System.out.print(out);
        if (rc != 0) throw new IllegalStateException("aapt failed with exit code " + rc + "; command in " + work.resolve("aapt-command.txt"));
        // aapt writes R.txt into work because of --output-text-symbols; that file supplies the
        // values for every library's symbols.
        writeLibraryRClasses(work.resolve("R.txt"), libRTxt, gen);

        // --- Robolectric: build-system properties for binary resources mode ---
        Files.copy(manifest, work.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
        Properties props = new Properties();
        props.setProperty("android_merged_manifest", work.resolve("AndroidManifest.xml").toString());
        props.setProperty("android_resource_apk", apk.toString());
        props.setProperty("android_custom_package", pkg);
        Files.createDirectories(testConfig.getParent());
        // Properties.store escapes keys and values, and it writes its comment line first.
        try (Writer w = Files.newBufferedWriter(testConfig)) { props.store(w, "written by build-tools/AndroidPrepare.java"); }

        // The stamp is written only after every step above has succeeded.
        Files.writeString(stampFile, stamp);
        // The +1 counts the app package. Libraries skipped in writeLibraryRClasses are still
        // counted.
        log(mainAars.size() + " AARs (" + resDirs.size() + " with resources), " + testAars.size() + " test AARs, "
                + extractedFiles.size() + " class-path files extracted, R classes for " + (libRTxt.size() + 1) + " packages, "
                + (System.currentTimeMillis() - t0) + " ms");
    }

    // ---- library R classes from each AAR's R.txt, valued from the app's R.txt ----
    static void writeLibraryRClasses(Path appRTxt, Map<String, Path> libRTxt, Path gen) throws IOException {
        // Each R.txt line splits into at most 4 fields. "int id title 0x7f0a0001" gives the key
        // "id title" and {"int", "0x7f0a0001"}. "int[] styleable X { 0x1, 0x2 }" keeps its whole
        // brace list as the value.
        Map<String, String[]> app = new HashMap<>();   // "type name" -> {javaType, value}
        for (String line : Files.readAllLines(appRTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) app.put(f[1] + " " + f[2], new String[] {f[0], f[3]});
        }
        int missing = 0;
        for (Map.Entry<String, Path> e : libRTxt.entrySet()) {
            // A library with no R.txt file is silently skipped.
            if (!Files.exists(e.getValue())) continue;
            // TreeMap sorts the nested classes by resource type name. Fields inside each class
            // keep the line order of the library's R.txt.
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String[] v = app.get(f[1] + " " + f[2]);
                if (v == null) { missing++; continue; }   // resource of another version of a dependency; never linked
                byType.computeIfAbsent(f[1], k -> new StringBuilder())
                      .append("    public static final ").append(v[0]).append(' ').append(f[2]).append(" = ").append(v[1]).append(";\n");
            }
            // A library with no symbols left after the lookups gets no R.java at all.
            if (byType.isEmpty()) continue;
            StringBuilder src = new StringBuilder("/* Generated by build-tools/AndroidPrepare.java from R.txt. */\npackage ")
                    .append(e.getKey()).append(";\n\npublic final class R {\n");
            byType.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            src.append("}\n");
            // The package name becomes directories: androidx.core writes gen/androidx/core/R.java.
            Path outFile = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(outFile.getParent());
            Files.writeString(outFile, src.toString());
        }
        if (missing > 0) log(missing + " symbols of libraries' R.txt have no resource here (they belong to other versions of their dependencies); left out");
    }

    // ---- resource fix-ups for aapt v1 ----
    static final Pattern ID_TAG = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The two patterns cover format before name and name before format. An attr with any other
     * attribute, or with children, is left as it is.
     */
    static final Pattern ANDROID_ATTR_FORMAT_1 = Pattern.compile("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>");
    static final Pattern ANDROID_ATTR_FORMAT_2 = Pattern.compile("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>");

    static void fixResources(Path resDir) throws IOException {
        for (Path f : files(resDir)) {
            if (!f.toString().endsWith(".xml")) continue;
            String s = Files.readString(f, StandardCharsets.UTF_8), o = s;
            // Only files in directories named values or values-* (for example values-v21) get the
            // tag rewrites. Every other XML file gets the id rewrite instead.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");     // <id name=x/> is aapt2-only
                s = ANDROID_ATTR_FORMAT_1.matcher(s).replaceAll("<attr name=\"$1\"/>"); // android: attrs may not get a format again
                s = ANDROID_ATTR_FORMAT_2.matcher(s).replaceAll("<attr name=\"$1\"/>");
            } else {
                // This turns every @id/ attribute value into a declaration:
                // layout_below="@id/title" becomes "@+id/title".
                s = s.replace("=\"@id/", "=\"@+id/");                                   // aapt v1 has no forward references to ids
            }
            // Files are rewritten only when something changed, so untouched files keep their bytes
            // and modification time.
            if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
        }
    }

    static String manifestPackage(Path m) throws IOException {
        if (!Files.exists(m)) return null;
        // Returns the first package="..." found anywhere in the file, or null if there is none.
        Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        return x.find() ? x.group(1) : null;
    }

    // ---- files ----
    static void extractJars(Path aarDir, Path dest, List<String> extracted) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar comes first, then the jars directly in libs in sorted order. A later jar
        // overwrites an earlier file with the same entry name.
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs"), ".jar"));
        for (Path j : jars) {
            try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(j)))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    String n = e.getName();
                    // The jar manifest and signature files (.SF, .RSA, .DSA) directly under
                    // META-INF are not copied into the class directory.
                    if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                    Path t = dest.resolve(n).normalize();
                    // Entries whose normalized path falls outside dest, such as "../x", are
                    // skipped.
                    if (!t.startsWith(dest)) continue;
                    Files.createDirectories(t.getParent());
                    Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
                    // The same path can be listed twice when several jars have it. Cleanup uses
                    // deleteIfExists, so a repeated path does no harm.
                    extracted.add(t.toString());
                }
            }
        }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path t = dest.resolve(e.getName()).normalize();
                // This uses the same containment rule as extractJars. Directory entries are
                // created, so empty directories from the archive exist too.
                if (!t.startsWith(dest)) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Only regular files are copied, so empty directories in the source are not recreated. A
     * missing source copies nothing.
     */
    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : files(from)) {
            Path t = to.resolve(from.relativize(f).toString());
            Files.createDirectories(t.getParent());
            Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static List<Path> readList(Path listFile) throws IOException {   // build-classpath output: paths joined by the path separator
        if (!Files.exists(listFile)) return List.of();
        // On Unix "a.jar:b.aar" yields [b.aar]: blank entries and anything not ending in .aar are
        // dropped. trim removes the trailing newline.
        return Arrays.stream(Files.readString(listFile).trim().split(Pattern.quote(File.pathSeparator)))
                .filter(s -> !s.isBlank()).map(Paths::get).filter(f -> f.toString().endsWith(".aar")).collect(Collectors.toList());
    }

    static List<Path> files(Path dir) throws IOException {
        if (dir == null || !Files.isDirectory(dir)) return List.of();
        // Sorting gives a fixed order to the stamp, the resource fix-ups and the copies.
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
    }

    static List<Path> list(Path dir, String ext) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // This lists only direct children, without recursion, matched by file-name suffix.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(ext)).sorted().collect(Collectors.toList()); }
    }

    @SafeVarargs static List<Path> concat(List<Path>... lists) { return Stream.of(lists).flatMap(List::stream).collect(Collectors.toList()); }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        // Reverse order deletes children before their parent directories, since Files.delete fails
        // on a non-empty directory.
        try (Stream<Path> s = Files.walk(d)) { for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f); }
    }

    /**
     * Cuts at the last dot, so core-1.3.0.aar becomes core-1.3.0.
     */
    static String stripExt(Path f) { String n = f.getFileName().toString(); return n.substring(0, n.lastIndexOf('.')); }

    static String sha256(String s) throws Exception {
        // Gives 64 lowercase hex characters for the UTF-8 bytes of s.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String req(String key) { String v = opt.get(key); if (v == null) throw new IllegalArgumentException("missing argument " + key + "=..."); return v; }

    /**
     * A relative path is resolved against the working directory of the process.
     */
    static Path p(String key) { return Paths.get(req(key)).toAbsolutePath().normalize(); }

    static void log(String s) { System.out.println("[AndroidPrepare] " + s); }
}

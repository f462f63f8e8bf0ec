// Build step for Maven (run by exec-maven-plugin in generate-sources): what Gradle's Android plugin would do.
//  1. unpacks each AAR's classes.jar and libs/*.jar onto the class paths (main into target/classes,
//     test-only into target/test-classes) and its res/ into target/android/libres, rewritten so that
//     Debian's aapt (aapt1) reads it;
//  2. runs aapt over the app's res and assets and the libraries' res: R classes into target/generated-sources/r,
//     the resources apk into target/android/resources.ap_, and puts android:lStar back into the R classes;
//  3. copies the compile set (src/main/java less the --exclude patterns) into target/compile-src;
//  4. writes com/android/tools/test_config.properties for Robolectric.
// usage: java tools/AndroidBuild.java BASEDIR [--exclude=GLOB]... [--extra-package=PACKAGE]... (more packages for aapt's R classes)
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Runs the Android build steps in a fixed order from main, sharing the static fields base, target
 * and frameworkAttrs among all methods. AAR unpacking is the costly step and reruns only when the
 * sorted AAR file names differ from the stamp file. Before unpacking it fills frameworkAttrs,
 * because rewrite and dropUnknown filter android: attributes against that set. The packages found
 * while unpacking are saved to packages.txt, so runs that skip unpacking still give aapt the same
 * --extra-packages. aapt then runs every time, and its R.java files are patched before the source
 * tree is copied and the test config is written.
 */
public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final int L_STAR = 0x01010647;   // android.R.attr.lStar (API 31)
    /**
     * Set once at the start of main, and every other method resolves its paths from them, so no
     * method works before main has set them.
     */
    static Path base, target;
    /**
     * Holds bare attribute names without the android: prefix; it stays empty on runs where the
     * stamp matches, which is harmless because rewrite only runs during unpacking.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<PathMatcher> excludes = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("--exclude=")) excludes.add(FileSystems.getDefault().getPathMatcher("glob:" + a.substring(10)));
        }
        Path libres = target.resolve("android/libres");
        Path stamp = target.resolve("android/unpacked.stamp");
        List<String> packages = new ArrayList<>();
        Path pkgList = target.resolve("android/packages.txt");
        // The key holds only file names, one per line and sorted, from both directories, so
        // adding, removing or renaming an AAR reruns the unpack step, while the archive contents
        // are not compared.
        String aarList = listing(target.resolve("aars/main")) + listing(target.resolve("aars/test"));
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(aarList)) {
            // Wiping libres keeps res from a removed AAR from reaching aapt; the class directories
            // are not wiped, only overwritten.
            deleteTree(libres);
            readFrameworkAttrs();
            unpack(target.resolve("aars/main"), target.resolve("classes"), libres, packages);
            // Passing null for libres and packages makes test AARs contribute class jars only;
            // their res, R.txt and manifest are ignored.
            unpack(target.resolve("aars/test"), target.resolve("test-classes"), null, null);
            Files.write(pkgList, packages);
            Files.writeString(stamp, aarList);
        }
        // Reread on every run so both branches use the same list; the extra packages are appended
        // only in memory, so they never build up in packages.txt across runs.
        packages = new ArrayList<>(Files.readAllLines(pkgList));
        for (String a : args) {
            // substring(16) drops the "--extra-package=" prefix.
            if (a.startsWith("--extra-package=")) packages.add(a.substring(16));
        }
        aapt(libres, packages);
        copyCompileSet(excludes);
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("android/resources.ap_") + "\n"
                + "android_custom_package=jp.jalvedor.android.railwaymap\n");
    }

    /**
     * A missing directory and an empty one both yield the empty string, so they count as the same
     * state.
     */
    static String listing(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return "";
        try (Stream<Path> s = Files.list(dir)) { return s.map(p -> p.getFileName() + "\n").sorted().collect(Collectors.joining()); }
    }

    static void unpack(Path aars, Path classes, Path libres, List<String> packages) throws IOException {
        if (!Files.isDirectory(aars)) return;
        Files.createDirectories(classes);
        List<Path> list;
        // Sorting fixes the order in which jars overwrite one another in the classes directory,
        // where the later class file wins.
        try (Stream<Path> s = Files.list(aars)) { list = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : list) {
            // Each library gets its own folder, e.g. foo-1.2.aar writes to libres/foo-1.2/res/....
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            boolean hasR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unzipJar(zip.getInputStream(e), classes);
                    } else if (libres != null && n.startsWith("res/")) {
                        // dir is the resource folder name, e.g. "values-v31" for
                        // res/values-v31/values.xml.
                        String dir = n.substring(4, n.indexOf('/', 4));
                        Matcher m = Pattern.compile("-v(\\d+)").matcher(dir);
                        // Folders qualified -v30 or above are skipped entirely: "values-v31" gives
                        // 31 and is dropped, while "drawable-v21" is kept.
                        if (m.find() && Integer.parseInt(m.group(1)) >= 30) continue;
                        Path out = libres.resolve(name).resolve(n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML is rewritten; images and other binaries are copied byte for
                        // byte.
                        if (n.endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8), dir).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the library declares no resources, so its package
                        // gets no R class.
                        hasR = e.getSize() > 0;
                    } else if (n.equals("AndroidManifest.xml")) {
                        // The first package="..." in the manifest text names the library's R
                        // package.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // Macros are inlined only after all of a library's files are written, since a macro
            // defined in one file may be used in another.
            if (libres != null && Files.isDirectory(libres.resolve(name).resolve("res"))) inlineMacros(libres.resolve(name).resolve("res"));
            if (packages != null && hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
    }

    /**
     * Reads the nested jar straight from the outer zip stream; META-INF entries are skipped so the
     * manifests and signatures of different jars do not collide.
     */
    static void unzipJar(InputStream in, Path classes) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path out = classes.resolve(e.getName()).normalize();
            // After normalize, an entry whose name climbs out with ".." no longer starts with
            // classes and is skipped.
            if (!out.startsWith(classes)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(z, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // aapt1 knows neither <macro>, nor <id> elements, nor fraction or float dimens, nor attributes after API 29.
    static String rewrite(String xml, String dir) {
        if (dir.startsWith("values")) {
            // E.g. <dimen name="a">50%p</dimen> becomes a fraction item and <dimen
            // name="b">0.5</dimen> a float item; dimens with units such as 16dp match neither
            // pattern and stay as they are.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                     .replaceAll("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+%p?)\\s*</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>")
                     .replaceAll("<dimen name=\"([^\"]+)\">\\s*(-?[0-9.]+)\\s*</dimen>", "<item type=\"dimen\" name=\"$1\" format=\"float\">$2</item>");
            // The reluctant .*? keeps each declare-styleable block separate, so every block has
            // its own body.
            Matcher m = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL).matcher(xml);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // A fresh set for each styleable keeps the first attr of a name in that block and
                // removes later repeats.
                Set<String> seen = new HashSet<>();
                Matcher a = Pattern.compile("<attr\\b([^>]*?)(/>|>.*?</attr>)", Pattern.DOTALL).matcher(m.group(2));
                StringBuilder body = new StringBuilder();
                while (a.find()) {
                    String n = a.group(1).replaceAll("(?s).*name=\"([^\"]+)\".*", "$1"), rep = a.group();
                    // android: attrs the framework lacks are removed; known ones lose their
                    // format, since the framework already defines it.
                    if (!seen.add(n) || (n.startsWith("android:") && !frameworkAttrs.contains(n.substring(8)))) rep = "";
                    else if (n.startsWith("android:")) rep = rep.replaceAll("\\s*format=\"[^\"]*\"", "");
                    a.appendReplacement(body, Matcher.quoteReplacement(rep));
                }
                a.appendTail(body);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
            }
            m.appendTail(sb);
            xml = sb.toString();
            // Style items that set an unknown android: attribute are removed whole, e.g. <item
            // name="android:lStar">.
            xml = dropUnknown(xml, Pattern.compile("<item name=\"android:(\\w+)\"[^>]*(/>|>.*?</item>)", Pattern.DOTALL));
        } else {
            // Outside values, every @id/ reference becomes @+id/, so aapt declares the id wherever
            // it is referenced.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        // Both branches then strip android:x="..." attributes whose name is missing from
        // frameworkAttrs.
        return dropUnknown(xml, Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\""));
    }

    /**
     * Group 1 of p must capture the bare attribute name; every match whose name is not in
     * frameworkAttrs is replaced with nothing.
     */
    static String dropUnknown(String xml, Pattern p) {
        Matcher m = p.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The first pass collects every definition and removes it from its file; the second pass
     * substitutes the references.
     */
    static void inlineMacros(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        for (Path f : files) {
            String x = Files.readString(f);
            Matcher m = def.matcher(x);
            boolean found = false;
            // A later definition with the same name overwrites an earlier one.
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            if (found) Files.writeString(f, def.matcher(x).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String x = Files.readString(f), y = x;
            // Up to three rounds resolve macros that refer to other macros; only references
            // followed by < or " are replaced.
            for (int i = 0; i < 3 && y.contains("@macro/"); i++) {
                for (Map.Entry<String, String> e : macros.entrySet()) y = y.replace("@macro/" + e.getKey() + "<", e.getValue() + "<").replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            }
            if (!y.equals(x)) Files.writeString(f, y);
        }
    }

    static void readFrameworkAttrs() throws IOException, InterruptedException {
        // stderr is merged so one stream is read; reading it to the end before waitFor keeps a
        // full pipe from blocking the process.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) frameworkAttrs.add(m.group(1));
        p.waitFor();
    }

    static void aapt(Path libres, List<String> packages) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // aapt gives priority to the first matching -S directory, so the app's res, added first,
        // overrides library res, while --auto-add-overlay lets later directories add resources the
        // app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "--min-sdk-version", "21", "--target-sdk-version", "34", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString(), "-A", base.resolve("src/main/assets").toString()));
        List<Path> libs;
        // Sorting fixes the precedence order among libraries from run to run.
        try (Stream<Path> s = Files.list(libres)) { libs = s.map(p -> p.resolve("res")).filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path l : libs) { cmd.add("-S"); cmd.add(l.toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("android/resources.ap_").toString()));
        // The packages are joined with colons, and aapt writes an R class with the same ids for
        // each of them.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<Path> rs;
        try (Stream<Path> s = Files.walk(gen)) { rs = s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()); }
        // Comments are stripped first so the regexes in putBackLStar see only code; every
        // generated R.java is patched.
        for (Path r : rs) Files.writeString(r, putBackLStar(Files.readString(r).replaceAll("(?s)/\\*.*?\\*/", "")));
    }

    // androidx.core reads R.styleable.ColorStateListItem_android_lStar, an attribute that aapt1's API 29 lacks.
    static String putBackLStar(String r) {
        Matcher m = Pattern.compile("int\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(r);
        // If the lStar constant already exists the text is returned unchanged, so patching is
        // never applied twice.
        if (!m.find() || r.contains("ColorStateListItem_android_lStar")) return r;
        List<Integer> ids = new ArrayList<>();
        for (String s : m.group(1).split(",")) if (!s.isBlank()) ids.add(Integer.decode(s.trim()));
        int at = 0;
        while (at < ids.size() && Integer.compareUnsigned(ids.get(at), L_STAR) < 0) at++;
        ids.add(at, L_STAR);
        String arr = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
        r = r.substring(0, m.start(1)) + arr + r.substring(m.end(1));
        // Index constants at or after at move up by one: with at=2, a constant equal to 2 becomes
        // 3, while 0 and 1 stay the same.
        Matcher idx = Pattern.compile("(int ColorStateListItem_\\w+ = )(\\d+);").matcher(r);
        StringBuilder sb = new StringBuilder();
        while (idx.find()) {
            int i = Integer.parseInt(idx.group(2));
            idx.appendReplacement(sb, idx.group(1) + (i >= at ? i + 1 : i) + ";");
        }
        idx.appendTail(sb);
        // The new constant goes before the first existing ColorStateListItem_ constant, and the
        // inserted spaces keep the next line's indentation.
        int p = sb.indexOf("public static final int ColorStateListItem_");
        sb.insert(p, "public static final int ColorStateListItem_android_lStar = " + at + ";\n        ");
        return sb.toString();
    }

    static void copyCompileSet(List<PathMatcher> excludes) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("compile-src");
        deleteTree(out);
        List<Path> files;
        try (Stream<Path> s = Files.walk(src)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            Path rel = src.relativize(f);
            // rel is relative to src/main/java, which is the form the globs are written in.
            if (excludes.stream().anyMatch(m -> m.matches(rel))) continue;
            Path o = out.resolve(rel);
            Files.createDirectories(o.getParent());
            // A plain copy is enough because out was deleted above.
            Files.copy(f, o);
        }
        // Ensures out exists even when every file is excluded.
        Files.createDirectories(out);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parents, so each directory is empty when
            // deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}

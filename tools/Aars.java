/*
 * The steps must run in order. First the outputs of an earlier run are cleared, and the classes of
 * the test AARs are unpacked. Each AAR then gives its jars, its res files (with values XML
 * reworked for aapt), the package from its manifest and the lines of its R.txt. One aapt run links
 * the app's res and every library res folder and writes the final ids to target/R.txt. Those ids
 * then fill a generated R.java per library package, and javac compiles these with aapt's own R
 * sources.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * The Android build's part that Maven lacks, run as `java tools/Aars.java` from the project's root:
 * unpacks each AAR listed in target/aars.txt (classes into target/classes, res into target/aar-res) and
 * the classes of those in target/test-aars.txt into target/test-classes,
 * links all resources with Debian's aapt into target/resources.ap_, and compiles the app's R and one R
 * per library package (that library's R.txt with the final ids) into target/classes.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        // Files are sorted in reverse, so files are deleted before their folders. target/classes
        // is not cleared; unjar overwrites what it finds there.
        Path classes = Paths.get("target/classes"), resRoot = Paths.get("target/aar-res"), gen = Paths.get("target/generated-sources/r");
        for (Path p : List.of(resRoot, gen)) if (Files.exists(p)) try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
        Files.createDirectories(gen);
        // -m writes R under package folders in -J. --output-text-symbols writes target/R.txt,
        // which is read after aapt ends. --auto-add-overlay lets the library folders added below
        // bring in resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", gen.toString(), "-F", "target/resources.ap_", "--output-text-symbols", "target",
            "-A", "src/main/assets", "-S", "src/main/res"));
        // Test AARs give only the classes of their classes.jar; their resources are not linked.
        for (String aar : Files.readString(Paths.get("target/test-aars.txt")).trim().split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(aar)) { unjar(zip.getInputStream(zip.getEntry("classes.jar")), Paths.get("target/test-classes")); }
        }
        // Keyed by package, so AARs that share a package merge their symbols into one R, and the
        // TreeMap keeps packages sorted.
        Map<String, List<String>> libraries = new TreeMap<>();
        String[] aars = Files.readString(Paths.get("target/aars.txt")).trim().split(File.pathSeparator);
        for (int i = 0; i < aars.length; i++) {
            // Each AAR gets its own numbered folder, so files with the same name from two AARs do
            // not overwrite each other.
            Path res = resRoot.resolve(String.valueOf(i));
            String pkg = null;
            List<String> symbols = List.of();
            try (ZipFile zip = new ZipFile(aars[i])) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String name = e.getName();
                    if (e.isDirectory()) continue;
                    // && binds tighter than ||, so this takes classes.jar or any .jar under libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (name.startsWith("res/")) {
                        Path out = res.resolve(name);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        if (name.startsWith("res/values")) {
                            // A bare `<id name="x"/>` becomes `<item type="id" name="x"/>`.
                            // Declarations of framework attributes lose their format, so `<attr
                            // name="android:textSize" format="dimension"/>` becomes `<attr
                            // name="android:textSize"/>`. quoteReplacement keeps any $ or \ in the
                            // matched text literal.
                            String xml = new String(data, "UTF-8")
                                .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                            data = Pattern.compile("<attr [^>]*name=\"android:[^>]*>").matcher(xml)
                                .replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll(" format=\"[^\"]*\"", "")))
                                .getBytes("UTF-8");
                        }
                        Files.write(out, data);
                    } else if (name.equals("AndroidManifest.xml")) {
                        // The package comes from the first package="..." attribute in the
                        // manifest.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    } else if (name.equals("R.txt")) {
                        // Blank lines are dropped, so every kept line splits into type, kind, name
                        // and value later.
                        symbols = new String(zip.getInputStream(e).readAllBytes(), "UTF-8").lines().filter(l -> !l.isBlank()).toList();
                    }
                }
            }
            if (Files.exists(res.resolve("res"))) aapt.addAll(List.of("-S", res.resolve("res").toString()));
            // An AAR without a package or an R.txt gets no R class of its own.
            if (pkg != null && !symbols.isEmpty()) libraries.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(symbols);
        }
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // A failed link stops the build before target/R.txt is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("target/R.txt"))) {
            // A line splits in four at most, so an array value such as "{ 0x1, 0x2 }" stays whole.
            // For "int string app_name 0x7f0f001b" the key is "string app_name" and the value
            // "0x7f0f001b".
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        List<String> sources = new ArrayList<>();
        // These are the app's R sources that aapt wrote under gen.
        try (var s = Files.walk(gen)) { s.filter(Files::isRegularFile).forEach(f -> sources.add(f.toString())); }
        for (var lib : libraries.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            for (String line : lib.getValue()) {
                String[] f = line.split(" ", 4);
                String value = ids.get(f[1] + " " + f[2]);
                // A symbol the final table lacks is skipped, and a symbol that merged AARs repeat
                // is written once.
                if (value == null || !seen.add(f[1] + " " + f[2])) continue;
                // An int[] line gives "public static int[] Name = new int[]{ 0x1, 0x2 };", and any
                // other line gives a plain int field.
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static ")
                    .append(f[0].equals("int[]") ? "int[] " : "int ").append(f[2]).append(" = ")
                    .append(value.startsWith("{") ? "new int[]" + value : value).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\npublic final class R {\n");
            // Each resource type becomes a nested class, in sorted order from the TreeMap.
            types.forEach((type, body) -> java.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
            Path file = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
            sources.add(file.toString());
        }
        // R classes are compiled straight into target/classes, next to the unpacked library
        // classes.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        javac.addAll(sources);
        // The system compiler returns 0 on success, and any other result stops the build.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac failed on R");
        }
    }

    /**
     * Each file entry is copied and replaces any existing file, so when two jars hold the same
     * path, the one unpacked last wins. Files.copy reads from the ZipInputStream only up to the
     * end of the current entry.
     */
    private static void unjar(InputStream in, Path dir) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}

// Android build step run by Maven (exec-maven-plugin) as `java tools/AndroidPrep.java <project dir>`:
// unpacks the AARs' classes into target/classes (skipping a class a stand-in in stubs/src replaces), fixes their res/ for Debian's aapt 1, runs one aapt over
// the app's res + the AARs' res (R with constant ids + the resource apk Robolectric loads), writes one small
// R per library package whose nested classes extend the app's, and Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String R_PACKAGE = "com.NEWmobiAudit";
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        List<String[]> aars = new ArrayList<>(); // {path, scope}
        for (String line : Files.readAllLines(target.resolve("aars.txt"))) {
            Matcher m = Pattern.compile(":aar:[^:]+:(\\w+):(/\\S+\\.aar)").matcher(line);
            if (m.find()) aars.add(new String[]{m.group(2), m.group(1)});
        }
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path res = base.resolve("src/main/res"), assets = base.resolve("src/main/assets");
        String fingerprint = fingerprint(aars, manifest, res, assets, base.resolve("tools/AndroidPrep.java"));
        Path stamp = target.resolve("android/fingerprint");
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint)
                && Files.exists(target.resolve("classes")) && Files.exists(target.resolve("android/resources.ap_"))) {
            System.out.println("[android-prep] up to date");
            return;
        }
        long start = System.currentTimeMillis();
        Path unpackedList = target.resolve("android-unpacked.txt");
        if (Files.exists(unpackedList))
            for (String f : Files.readAllLines(unpackedList)) Files.deleteIfExists(Paths.get(f));
        deleteTree(target.resolve("android"));
        deleteTree(target.resolve("generated-sources/aapt"));
        Files.createDirectories(target.resolve("android/res"));
        List<String> unpacked = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        Set<String> libPackages = new TreeSet<>();
        Map<String, String> macros = new HashMap<>();
        for (String[] aar : aars) {
            Path out = target.resolve(aar[1].equals("test") ? "test-classes" : "classes");
            String name = Paths.get(aar[0]).getFileName().toString().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar[0])) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(e), out, unpacked);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip.getInputStream(e)));
                        if (m.find() && !aar[1].equals("test")) libPackages.add(m.group(1));
                    } else if (n.startsWith("res/") && !e.isDirectory() && !aar[1].equals("test")) {
                        String dir = n.split("/")[1];
                        Matcher v = Pattern.compile("-v(\\d+)(-|$)").matcher(dir);
                        if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
                        Path dest = target.resolve("android/res/" + name + "/" + n.substring(4));
                        Files.createDirectories(dest.getParent());
                        Files.copy(zip.getInputStream(e), dest);
                        if (!resDirs.contains(dest.getParent().getParent())) resDirs.add(dest.getParent().getParent());
                    }
                }
            }
        }
        Files.write(unpackedList, unpacked);
        Set<String> frameworkAttrs = frameworkAttrs();
        for (Path dir : resDirs) collectMacros(dir, macros);
        for (Path dir : resDirs) fixResources(dir, macros, frameworkAttrs);

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK,
                "-J", target.resolve("generated-sources/aapt").toString(),
                "-F", target.resolve("android/resources.ap_").toString()));
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        for (Path dir : resDirs) { cmd.add("-S"); cmd.add(dir.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Files.writeString(target.resolve("android/aapt-command.txt"), String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path rFile = target.resolve("generated-sources/aapt/" + R_PACKAGE.replace('.', '/') + "/R.java");
        String r = Files.readString(rFile).replace("public static final class", "public static class");
        Files.writeString(rFile, r);
        List<String> types = new ArrayList<>();
        Matcher t = Pattern.compile("public static class (\\w+)").matcher(r);
        while (t.find()) types.add(t.group(1));
        libPackages.remove(R_PACKAGE);
        for (String pkg : libPackages) {
            StringBuilder sb = new StringBuilder("package " + pkg + ";\npublic final class R {\n  private R() {}\n");
            for (String type : types)
                sb.append("  public static final class ").append(type).append(" extends ").append(R_PACKAGE)
                  .append(".R.").append(type).append(" { private ").append(type).append("() {} }\n");
            Path f = target.resolve("generated-sources/aapt/" + pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk="
                + target.resolve("android/resources.ap_") + "\nandroid_custom_package=" + R_PACKAGE + "\n");
        Files.writeString(stamp, fingerprint);
        System.out.println("[android-prep] " + aars.size() + " AARs (" + resDirs.size() + " with res), "
                + libPackages.size() + " library R classes in " + (System.currentTimeMillis() - start) + " ms");
    }

    static void unpackJar(InputStream in, Path out, List<String> unpacked) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            if (Files.exists(base.resolve("stubs/src/" + e.getName().replaceAll("(\\$.*)?\\.class$", ".java")))) continue;
            Path dest = out.resolve(e.getName());
            Files.createDirectories(dest.getParent());
            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
            unpacked.add(dest.toString());
        }
    }

    static Set<String> frameworkAttrs() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        String dump = read(p.getInputStream());
        p.waitFor();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+)").matcher(dump);
        while (m.find()) attrs.add(m.group(1));
        return attrs;
    }

    static void collectMacros(Path dir, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(dir)) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    // Rewrites an AAR's res/ into what aapt 1 and Debian's framework-res accept: macros inlined, <id> and percent <dimen>
    // written as <item>, android: attributes the framework lacks left out of layouts and styles (declared as android_<name>),
    // "@id/" as "@+id/".
    static void fixResources(Path dir, Map<String, String> macros, Set<String> fw) throws IOException {
        for (Path f : xmlFiles(dir)) {
            String s = Files.readString(f), orig = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/(\\w+)").matcher(s);
                StringBuffer sb = new StringBuffer();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(sb);
                s = sb.toString();
            }
            s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            if (values) {
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\">\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<attr format=\"[^\"]*\" name=\"(android:\\w+)\"", "<attr name=\"$1\"");
                s = s.replaceAll("<attr name=\"(android:\\w+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(s);
                StringBuffer sb = new StringBuffer();
                while (m.find())
                    m.appendReplacement(sb, fw.contains(m.group(1)) ? m.group()
                            : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"/>");
                m.appendTail(sb);
                s = sb.toString();
                m = Pattern.compile("<item name=\"android:(\\w+)\">[^<]*</item>").matcher(s);
                sb = new StringBuffer();
                while (m.find()) m.appendReplacement(sb, fw.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                m.appendTail(sb);
                s = sb.toString();
            } else {
                s = s.replace("\"@id/", "\"@+id/");
                Matcher m = Pattern.compile("\\sandroid:(\\w+)=\"[^\"]*\"").matcher(s);
                StringBuffer sb = new StringBuffer();
                while (m.find()) m.appendReplacement(sb, fw.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                m.appendTail(sb);
                s = sb.toString();
            }
            if (!s.equals(orig)) Files.writeString(f, s);
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    static String fingerprint(List<String[]> aars, Path... inputs) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String[] a : aars) {
            File f = new File(a[0]);
            md.update((a[0] + a[1] + f.length() + f.lastModified()).getBytes(StandardCharsets.UTF_8));
        }
        for (Path in : inputs) {
            if (!Files.exists(in)) continue;
            try (Stream<Path> s = Files.walk(in)) {
                for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    md.update(p.toString().getBytes(StandardCharsets.UTF_8));
                    md.update(Files.readAllBytes(p));
                }
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}

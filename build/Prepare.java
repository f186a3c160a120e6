// Build step run by Maven in generate-sources as `java build/Prepare.java <main aars> <test aars>`:
// puts each AAR's classes on the class paths, compiles src/main/aidl with Debian's aidl, and has
// Debian's aapt write the R classes and the resource apk that Robolectric reads.
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Prepare {
    public static void main(String[] args) throws Exception {
        // Base aapt command: -f overwrites earlier outputs, -m puts R.java under package folders
        // in the -J directory, and --auto-add-overlay lets the AAR resource folders added below
        // supply resources that src/main/res lacks. -I links against the framework resources, -F
        // writes the resource apk, and --extra-packages also writes an R class for each listed
        // package.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-J", "target/generated-sources/r", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "target/resources.ap_",
                "--extra-packages", "com.facebook.common:com.facebook.login:com.facebook.share:android.support.compat:android.support.v7.appcompat"));
        // args[0] holds the main AARs and every later argument holds test AARs. Each argument is a
        // path-separator list, so an empty argument or a doubled separator yields empty items,
        // which are skipped.
        for (int i = 0; i < args.length; i++) {
            for (String aar : args[i].split(File.pathSeparator)) {
                if (aar.isEmpty())
                    continue;
                String name = new File(aar).getName().replace(".aar", "");
                try (ZipFile zip = new ZipFile(aar)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Only classes.jar and res/ entries are used. Classes go to the main or
                        // test class folder, but resources are taken only from main AARs, so test
                        // AARs add classes alone.
                        if (entry.getName().equals("classes.jar"))
                            unzip(zip.getInputStream(entry), Path.of(i == 0 ? "target/classes" : "target/test-classes"));
                        else if (i == 0 && entry.getName().startsWith("res/") && !entry.isDirectory())
                            copy(zip.getInputStream(entry), Path.of("target/aar-res", name, entry.getName()));
                    }
                }
                // An -S folder is added only when the AAR had resources, and folders are added in
                // argument order.
                if (Files.isDirectory(Path.of("target/aar-res", name, "res")))
                    aapt.addAll(List.of("-S", "target/aar-res/" + name + "/res"));
            }
        }
        Files.createDirectories(Path.of("target/generated-sources/r"));
        // The framework's parcelable that the billing interface uses, declared for aidl.
        Files.createDirectories(Path.of("target/aidl/android/os"));
        Files.writeString(Path.of("target/aidl/android/os/Bundle.aidl"), "package android.os;\nparcelable Bundle;\n");
        try (var aidl = Files.walk(Path.of("src/main/aidl"))) {
            for (Path file : aidl.filter(p -> p.toString().endsWith(".aidl")).toList())
                run(List.of("aidl", "-Isrc/main/aidl", "-Itarget/aidl", "-otarget/generated-sources/aidl", file.toString()));
        }
        run(aapt);
    }

    /**
     * Tool output is appended to target/tools.log, and appending needs target to exist. It does,
     * because both calls come after the directories are made. A non-zero exit stops the build and
     * names the failed command.
     */
    static void run(List<String> command) throws Exception {
        File log = new File("target/tools.log");
        if (new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start().waitFor() != 0)
            throw new IllegalStateException("failed (see " + log + "): " + command);
    }

    /**
     * Reads the nested jar straight from the AAR's entry stream. Directory entries are skipped
     * because copy creates parent folders, and REPLACE_EXISTING lets a later AAR's class overwrite
     * an earlier one of the same path.
     */
    static void unzip(InputStream in, Path dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (!entry.isDirectory())
                    copy(zip, dir.resolve(entry.getName()));
        }
    }

    static void copy(InputStream in, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}

// Maps the support-library names that pagerslidingtabstrip and slidinguppanel use to their androidx classes
// (what jetifier does).
// Run: java -cp asm.jar:asm-commons.jar build/Jetify.java in.jar out.jar
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class Jetify {
    public static void main(String[] args) throws IOException {
        // Insertion order matters: map() returns on the first key that is a prefix of the name, so
        // the ViewPager and PagerAdapter entries must stay ahead of the general
        // "android/support/v4/view/" key, or they would land in androidx/core/view/.
        Map<String, String> packages = new LinkedHashMap<>();
        packages.put("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager");
        packages.put("android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter");
        packages.put("android/support/v4/view/", "androidx/core/view/");
        packages.put("android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat");
        packages.put("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView");
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> entry : packages.entrySet()) {
                    if (name.startsWith(entry.getKey())) {
                        // The part of the name after the prefix is kept, so
                        // "android/support/v4/view/ViewCompat" becomes
                        // "androidx/core/view/ViewCompat", and inner classes such as
                        // "ViewPager$OnPageChangeListener" follow their outer class.
                        return entry.getValue() + name.substring(entry.getKey().length());
                    }
                }
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // Reads only the current entry. Every entry is copied to the output, and only
                // .class entries are rewritten.
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // The new entry carries only the name, so the old size and CRC are not taken over;
                // they would no longer fit rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }
}

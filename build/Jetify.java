// Build tool: rewrites the android.support references of refresh-layout-kernel 2.1.0 (built for the old support
// library) to the androidx and material classes on the class path. Run by build/aapt.xml.
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Rewrites android.support class references in a jar to their androidx / material names. */
public class Jetify {
    /**
     * Prefix pairs tried in order by map, and the first match wins, so the specific ViewPager
     * entry must stay above the general android/support/v4/view/ entry; otherwise ViewPager would
     * be moved to androidx/core/view.
     */
    static final String[][] MAP = {
        {"android/support/annotation/", "androidx/annotation/"},
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
    };
    /**
     * Swaps the matched prefix and keeps the rest, so android/support/v4/view/ViewCompat becomes
     * androidx/core/view/ViewCompat. A name that matches no prefix is returned unchanged.
     */
    static String map(String n) {
        for (String[] m : MAP) if (n.startsWith(m[0])) return m[1] + n.substring(m[0].length());
        return n;
    }
    /**
     * a[0] is the input jar and a[1] the output jar. Every entry is copied in order, and only
     * .class entries go through ClassRemapper so that map is applied to their type names.
     */
    public static void main(String[] a) throws Exception {
        Remapper r = new Remapper() { @Override public String map(String n) { return Jetify.map(n); } };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    ClassReader cr = new ClassReader(b);
                    // Flags 0 means frames and max stack sizes are not recomputed but carried over
                    // from the reader as remapped, so ASM never has to load the renamed classes.
                    ClassWriter cw = new ClassWriter(0);
                    cr.accept(new ClassRemapper(cw, r), 0);
                    b = cw.toByteArray();
                }
                // A new entry with only the name is written, so the size, CRC and time of the
                // input entry are not copied; the output stream computes its own.
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(b);
                out.closeEntry();
            }
        }
    }
}

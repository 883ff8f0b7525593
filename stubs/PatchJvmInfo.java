// Build step, not part of the server: a stand-in fix for Elasticsearch 1.x on Java 9+.
// ES 1.x's org.elasticsearch.monitor.jvm.JvmInfo calls RuntimeMXBean.getBootClassPath() in its static
// initializer, which Java 9+ always refuses, so no embedded node can start. This program reads that class
// out of the ES jar, points its one invokeinterface of getBootClassPath() at getClassPath() (same
// descriptor, already in the class's constant pool) and writes the class to the build's output
// directory, where it wins over the jar. Run by the pom: java PatchJvmInfo.java <es-jar> <classes-dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class PatchJvmInfo {
  static final String ENTRY = "org/elasticsearch/monitor/jvm/JvmInfo.class";

  public static void main(String[] args) throws IOException {
    byte[] b;
    try (ZipFile jar = new ZipFile(args[0])) {
      b = jar.getInputStream(jar.getEntry(ENTRY)).readAllBytes();
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(8);
    int count = in.readUnsignedShort();
    String[] utf8 = new String[count];
    int[][] refs = new int[count][];
    for (int i = 1; i < count; i++) {
      int tag = in.readUnsignedByte();
      switch (tag) {
        case 1: utf8[i] = in.readUTF(); break;
        case 7: case 8: case 16: case 19: case 20: refs[i] = new int[] {tag, in.readUnsignedShort()}; break;
        case 15: in.skipBytes(3); break;
        case 3: case 4: in.skipBytes(4); break;
        case 5: case 6: in.skipBytes(8); i++; break;
        case 9: case 10: case 11: case 12: case 17: case 18:
          refs[i] = new int[] {tag, in.readUnsignedShort(), in.readUnsignedShort()}; break;
        default: throw new IOException("unknown constant pool tag " + tag);
      }
    }
    int from = interfaceMethod(utf8, refs, "getBootClassPath"), to = interfaceMethod(utf8, refs, "getClassPath");
    byte[] call = {(byte) 0xB9, (byte) (from >> 8), (byte) from, 1, 0};
    List<Integer> at = new ArrayList<>();
    for (int i = 0; i + call.length <= b.length; i++)
      if (Arrays.equals(Arrays.copyOfRange(b, i, i + call.length), call)) at.add(i);
    if (at.size() != 1) throw new IOException("expected one call of getBootClassPath, found " + at.size());
    b[at.get(0) + 1] = (byte) (to >> 8);
    b[at.get(0) + 2] = (byte) to;
    Path out = Paths.get(args[1], ENTRY);
    if (Files.exists(out) && Arrays.equals(Files.readAllBytes(out), b)) return;
    Files.createDirectories(out.getParent());
    Files.write(out, b);
    System.out.println("patched " + ENTRY + " into " + args[1]);
  }

  // the InterfaceMethodref RuntimeMXBean.<name>()Ljava/lang/String;
  static int interfaceMethod(String[] utf8, int[][] refs, String name) throws IOException {
    for (int i = 1; i < refs.length; i++) {
      int[] r = refs[i];
      if (r == null || r[0] != 11) continue;
      int[] nameAndType = refs[r[2]];
      if ("java/lang/management/RuntimeMXBean".equals(utf8[refs[r[1]][1]]) && name.equals(utf8[nameAndType[1]])
          && "()Ljava/lang/String;".equals(utf8[nameAndType[2]])) return i;
    }
    throw new IOException("no RuntimeMXBean." + name + " in the constant pool");
  }
}

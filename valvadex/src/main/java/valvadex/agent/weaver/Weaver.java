/*
 * Merges weave classes into target classes as they load. register scans a jar for classes
 * annotated @Weaving and stores their bytes under their internal name. transform, for a loading
 * class with that same name, adds missing fields, inner classes and methods, puts weave methods in
 * place of existing ones, and appends weave constructor code. Any failure returns null, so the
 * class loads unchanged.
 */
package valvadex.agent.weaver;

import java.io.DataInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

import valvadex.agent.Logger;

/**
 * Merges each registered @Weaving class into the library class of the same name as it loads.
 * Frames are read expanded and kept (the writer computes only maxs, so no class is loaded while
 * weaving).
 */
public class Weaver implements ClassFileTransformer, Opcodes {
	/**
	 * Matched only against visible, runtime-retained annotations.
	 */
	private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
	private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";
	/**
	 * Keyed by internal name such as "a/b/C"; a later class with the same name replaces the
	 * earlier one.
	 */
	private static final Map<String, byte[]> weaves = new ConcurrentHashMap<String, byte[]>();

	public static void register(JarFile jar) {
		for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
			JarEntry e = en.nextElement();
			if (!e.getName().endsWith(".class"))
				continue;
			try (DataInputStream in = new DataInputStream(jar.getInputStream(e))) {
				byte[] b = new byte[(int) e.getSize()];
				in.readFully(b);
				ClassNode cn = new ClassNode();
				// SKIP_CODE is enough here because only annotations are read; the whole class is
				// parsed again in transform.
				new ClassReader(b).accept(cn, ClassReader.SKIP_CODE);
				if (cn.visibleAnnotations != null)
					for (AnnotationNode a : cn.visibleAnnotations)
						if (WEAVING.equals(a.desc))
							weaves.put(cn.name, b);
			} catch (Exception x) {
				Logger.println("Weaver", jar.getName() + "!" + e.getName() + " " + x);
			}
		}
	}

	public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
		// Returning null leaves the loading class's bytes unchanged.
		byte[] weave = name == null ? null : weaves.get(name);
		if (weave == null)
			return null;
		try {
			ClassNode w = read(weave);
			ClassNode t = read(bytes);
			// Fields and inner classes are added only when the target has none of that name;
			// existing ones stay as they are.
			for (FieldNode f : w.fields)
				if (find(t.fields, f.name) == null)
					t.fields.add(f);
			for (InnerClassNode ic : w.innerClasses)
				if (findInner(t.innerClasses, ic.name) == null)
					t.innerClasses.add(ic);
			for (MethodNode m : w.methods) {
				// Abstract methods have no code to merge, and the weave's static initializer is
				// never copied.
				if ((m.access & ACC_ABSTRACT) != 0 || m.name.equals("<clinit>"))
					continue;
				MethodNode orig = find(t.methods, m.name, m.desc);
				// Constructors are never added or replaced; a weave constructor only adds code to
				// the target constructor with the same descriptor.
				if (m.name.equals("<init>")) {
					if (orig == null)
						Logger.println("Weaver", name + " has no constructor " + m.desc);
					else
						insertConstructor(m, orig);
				} else if (orig == null) {
					t.methods.add(m);
				} else {
					replace(t, m, orig);
				}
			}
			ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
			t.accept(cw);
			return cw.toByteArray();
		} catch (Throwable x) {
			Logger.println("Weaver", name + " not woven: " + x);
			return null;
		}
	}

	private static ClassNode read(byte[] b) {
		ClassNode cn = new ClassNode();
		new ClassReader(b).accept(cn, ClassReader.EXPAND_FRAMES);
		return cn;
	}

	private static FieldNode find(List<FieldNode> fields, String name) {
		for (FieldNode f : fields)
			if (f.name.equals(name))
				return f;
		return null;
	}

	private static InnerClassNode findInner(List<InnerClassNode> list, String name) {
		for (InnerClassNode ic : list)
			if (ic.name.equals(name))
				return ic;
		return null;
	}

	private static MethodNode find(List<MethodNode> methods, String name, String desc) {
		for (MethodNode m : methods)
			if (m.name.equals(name) && m.desc.equals(desc))
				return m;
		return null;
	}

	/**
	 * The original keeps its code as a private method; the weave method takes its place and calls it
	 * where it calls OriginMethod.call().
	 */
	private static void replace(ClassNode t, MethodNode m, MethodNode orig) {
		boolean isStatic = (orig.access & ACC_STATIC) != 0;
		// The weave method takes the original's flags, so its visibility and static modifier match
		// existing callers.
		m.access = orig.access;
		// For example, "open" becomes the private "open$valvadex$orig", leaving the weave method
		// as the only "open" with that descriptor.
		orig.name += "$valvadex$orig";
		orig.access = orig.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
		t.methods.add(m);
		for (AbstractInsnNode i : m.instructions.toArray()) {
			// Only OriginMethod.call() invocations are rewritten.
			if (!(i instanceof MethodInsnNode) || !((MethodInsnNode) i).owner.equals(ORIGIN) || !((MethodInsnNode) i).name.equals("call"))
				continue;
			InsnList call = new InsnList();
			int slot = 0;
			if (!isStatic)
				call.add(new VarInsnNode(ALOAD, slot++));
			for (Type a : Type.getArgumentTypes(m.desc)) {
				call.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
				slot += a.getSize();
			}
			// INVOKESPECIAL calls the private renamed method directly, without virtual dispatch.
			call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, t.name, orig.name, orig.desc, false));
			// The original's result is popped, using POP2 for long or double.
			int size = Type.getReturnType(m.desc).getSize();
			if (size > 0)
				call.add(new InsnNode(size == 2 ? POP2 : POP));
			// Inserting after the call and then removing it leaves the new sequence exactly in its
			// place.
			m.instructions.insert(i, call);
			m.instructions.remove(i);
		}
	}

	/**
	 * Copies the weave constructor's code after its super()/this() call, without its returns, before
	 * each return of the target constructor; the weave's own locals move above the target's.
	 */
	private static void insertConstructor(MethodNode m, MethodNode orig) {
		// The high bits hold the argument size including this, so >>2 gives the slots for this and
		// the arguments; for example, (J)V gives 3.
		int args = Type.getArgumentsAndReturnSizes(m.desc) >> 2;
		// Weave locals above the arguments move past the target's locals; for example, target
		// maxLocals 5 with args 3 gives shift 2, so weave slot 3 becomes 5.
		int shift = orig.maxLocals - args;
		AbstractInsnNode start = m.instructions.getFirst();
		// Each NEW opens a pending <init>. The first INVOKESPECIAL <init> with none pending is the
		// super()/this() call.
		for (int news = 0; start != null; start = start.getNext()) {
			if (start.getOpcode() == NEW)
				news++;
			else if (start.getOpcode() == INVOKESPECIAL && ((MethodInsnNode) start).name.equals("<init>") && news-- == 0)
				break;
		}
		if (start == null)
			return;
		// Each plain RETURN of the target gets its own copy of the code.
		for (AbstractInsnNode ret : orig.instructions.toArray()) {
			if (ret.getOpcode() != RETURN)
				continue;
			// Labels are fresh for each copy, since one label node can't appear twice in a method.
			Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
			for (AbstractInsnNode i = m.instructions.getFirst(); i != null; i = i.getNext())
				if (i instanceof LabelNode)
					labels.put((LabelNode) i, new LabelNode());
			InsnList code = new InsnList();
			for (AbstractInsnNode i = start.getNext(); i != null; i = i.getNext()) {
				// The weave's returns are dropped, so control falls through to the target's
				// return.
				if (i.getOpcode() == RETURN)
					continue;
				AbstractInsnNode c = i.clone(labels);
				// this and the argument slots are the same in both constructors, so only higher
				// slots shift.
				if (c instanceof VarInsnNode && ((VarInsnNode) c).var >= args)
					((VarInsnNode) c).var += shift;
				else if (c instanceof IincInsnNode && ((IincInsnNode) c).var >= args)
					((IincInsnNode) c).var += shift;
				else if (c instanceof FrameNode && ((FrameNode) c).local != null)
					((FrameNode) c).local = shiftFrame(((FrameNode) c).local, args, shift);
				code.add(c);
			}
			// Handlers starting after the super() call are copied onto the new labels.
			for (TryCatchBlockNode tc : m.tryCatchBlocks)
				if (m.instructions.indexOf(tc.start) > m.instructions.indexOf(start))
					orig.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(tc.start), labels.get(tc.end), labels.get(tc.handler), tc.type));
			orig.instructions.insertBefore(ret, code);
		}
	}

	/**
	 * Counts slots through the locals, with LONG and DOUBLE counting two, to find the first entry
	 * past the arguments, then inserts shift TOPs there. For example, [this, LONG, String] with
	 * args 3 and shift 2 becomes [this, LONG, TOP, TOP, String].
	 */
	private static List<Object> shiftFrame(List<Object> local, int args, int shift) {
		List<Object> l = new ArrayList<Object>(local);
		int i = 0;
		for (int slot = 0; i < l.size() && slot < args; i++)
			slot += l.get(i) == LONG || l.get(i) == DOUBLE ? 2 : 1;
		for (int k = 0; k < shift; k++)
			l.add(i, TOP);
		return l;
	}
}

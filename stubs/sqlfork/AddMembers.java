// Build step of the stand-in sqlfork jar (not library code): after relocation, adds to the served
// classes the few members the project calls that only the library's own class can hold.
//   SQLTemplates.DEFAULT_WITH_QUOTE   the default templates with quoted identifiers
//   Configuration.Default()           the default configuration
//   SQLSerializer.handleOrderBy       made public; serializeFromItem(List) writes the FROM/JOIN part
//                                     (body in stubs: com.telrito.dsl.sql.SQLSerializerAdditions)
//   CCJSqlParser.SimpleOrderByElements()  order-by items without the ORDER BY keyword
//                                     (body in stubs: com.telrito.jsqlparser.parser.ParserAdditions)
//   OperatorExpress on the operator expressions (IN, BETWEEN, IS NULL, CASE, CAST, ...), so the
//   project walks their operands (body in stubs: com.telrito.jsqlparser.expression.ExpressionAdditions)
// Run: java -cp asm.jar AddMembers.java JAR
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import org.objectweb.asm.*;

public class AddMembers implements Opcodes {
	static final String TPL = "com/telrito/dsl/sql/SQLTemplates", CONF = "com/telrito/dsl/sql/Configuration",
			SER = "com/telrito/dsl/sql/SQLSerializer", PARSER = "com/telrito/jsqlparser/parser/CCJSqlParser",
			EXP = "com/telrito/jsqlparser/expression/", OP = EXP + "OperatorExpress";
	static final java.util.List<String> OPERATORS = java.util.Arrays.asList("operators/relational/InExpression",
			"operators/relational/Between", "operators/relational/IsNullExpression", "operators/relational/ExistsExpression",
			"WhenClause", "CaseExpression", "AnalyticExpression", "CastExpression", "NotExpression", "SignedExpression",
			"ExtractExpression", "AllComparisonExpression", "AnyComparisonExpression", "JsonExpression",
			"OracleHierarchicalExpression");

	public static void main(String[] args) throws Exception {
		Path jar = Paths.get(args[0]), tmp = Paths.get(args[0] + ".tmp");
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				byte[] b = in.readAllBytes();
				String name = e.getName();
				if (name.endsWith(".class")) {
					b = patch(name.substring(0, name.length() - 6), b);
				}
				out.putNextEntry(new ZipEntry(name));
				out.write(b);
				out.closeEntry();
			}
		}
		Files.move(tmp, jar, StandardCopyOption.REPLACE_EXISTING);
	}

	static byte[] patch(String cls, byte[] b) {
		boolean operator = cls.startsWith(EXP) && OPERATORS.contains(cls.substring(EXP.length()));
		if (!cls.equals(TPL) && !cls.equals(CONF) && !cls.equals(SER) && !cls.equals(PARSER) && !operator) {
			return b;
		}
		// already patched (a rebuild without clean shades the patched jar again)
		java.util.Set<String> names = new java.util.HashSet<>();
		new ClassReader(b).accept(new ClassVisitor(ASM8) {
			@Override
			public FieldVisitor visitField(int acc, String name, String desc, String sig, Object v) {
				names.add(name);
				return null;
			}

			@Override
			public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
				names.add(name);
				return null;
			}
		}, ClassReader.SKIP_CODE);
		if (names.contains("DEFAULT_WITH_QUOTE") || names.contains("Default") || names.contains("serializeFromItem")
				|| names.contains("SimpleOrderByElements") || operator && names.contains("getExpressionList")) {
			return b;
		}
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(b).accept(new ClassVisitor(ASM8, cw) {
			@Override
			public void visit(int version, int acc, String name, String sig, String sup, String[] itfs) {
				if (operator) {
					itfs = java.util.Arrays.copyOf(itfs, itfs.length + 1);
					itfs[itfs.length - 1] = OP;
					sig = sig == null ? null : sig + "L" + OP + ";";
				}
				super.visit(version, acc, name, sig, sup, itfs);
			}

			@Override
			public MethodVisitor visitMethod(int acc, String name, String desc, String sig, String[] exc) {
				if (cls.equals(SER) && name.equals("handleOrderBy")) {
					acc = (acc & ~ACC_PROTECTED) | ACC_PUBLIC;
				}
				MethodVisitor mv = super.visitMethod(acc, name, desc, sig, exc);
				if (cls.equals(TPL) && name.equals("<clinit>")) {
					return new MethodVisitor(ASM8, mv) {
						@Override
						public void visitInsn(int op) {
							if (op == RETURN) {
								super.visitTypeInsn(NEW, TPL);
								super.visitInsn(DUP);
								super.visitLdcInsn("\"");
								super.visitIntInsn(BIPUSH, '\\');
								super.visitInsn(ICONST_1);
								super.visitMethodInsn(INVOKESPECIAL, TPL, "<init>", "(Ljava/lang/String;CZ)V", false);
								super.visitFieldInsn(PUTSTATIC, TPL, "DEFAULT_WITH_QUOTE", "L" + TPL + ";");
							}
							super.visitInsn(op);
						}
					};
				}
				return mv;
			}

			@Override
			public void visitEnd() {
				if (cls.equals(TPL)) {
					super.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, "DEFAULT_WITH_QUOTE", "L" + TPL + ";", null, null).visitEnd();
				} else if (cls.equals(CONF)) {
					MethodVisitor mv = super.visitMethod(ACC_PUBLIC | ACC_STATIC, "Default", "()L" + CONF + ";", null, null);
					mv.visitCode();
					mv.visitFieldInsn(GETSTATIC, CONF, "DEFAULT", "L" + CONF + ";");
					mv.visitInsn(ARETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
				} else if (cls.equals(SER)) {
					MethodVisitor mv = super.visitMethod(ACC_PUBLIC, "serializeFromItem", "(Ljava/util/List;)V",
							"(Ljava/util/List<Lcom/telrito/dsl/core/JoinExpression;>;)V", null);
					mv.visitCode();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitVarInsn(ALOAD, 1);
					mv.visitMethodInsn(INVOKESTATIC, "com/telrito/dsl/sql/SQLSerializerAdditions", "serializeFromItem",
							"(L" + SER + ";Ljava/util/List;)V", false);
					mv.visitInsn(RETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
				} else if (operator) {
					MethodVisitor mv = super.visitMethod(ACC_PUBLIC, "getExpressionList", "()Ljava/util/List;",
							"()Ljava/util/List<L" + EXP + "Expression;>;", null);
					mv.visitCode();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, EXP + "ExpressionAdditions", "operands", "(Ljava/lang/Object;)Ljava/util/List;", false);
					mv.visitInsn(ARETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
				} else if (cls.equals(PARSER)) {
					String ex = "com/telrito/jsqlparser/parser/ParseException";
					MethodVisitor mv = super.visitMethod(ACC_PUBLIC, "SimpleOrderByElements", "()Ljava/util/List;",
							"()Ljava/util/List<Lcom/telrito/jsqlparser/statement/select/OrderByElement;>;", new String[] { ex });
					mv.visitCode();
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKESTATIC, "com/telrito/jsqlparser/parser/ParserAdditions", "simpleOrderByElements",
							"(L" + PARSER + ";)Ljava/util/List;", false);
					mv.visitInsn(ARETURN);
					mv.visitMaxs(0, 0);
					mv.visitEnd();
				}
				super.visitEnd();
			}
		}, 0);
		return cw.toByteArray();
	}
}

/*
 * Parses a small prefix-notation expression language from a StringBuffer into a tree of Function
 * nodes, then evaluates that tree against an ActionTarget as a long, a String or a boolean.
 * getFunction matches a NAME( prefix, deletes it, and passes the rest of the same buffer to the
 * chosen node's parse. That parse calls getFunction again for each operand and then deletes
 * through the comma or closing parenthesis it expects, so the buffer acts as one shared cursor
 * consumed left to right. Text with no known prefix becomes a ConstFunction, which reads up to the
 * next separator without consuming it. Operand kinds are checked at parse time by the check
 * helpers; at evaluation the get helpers either call the typed evaluate methods or convert a
 * constant's text. The typed bases throw IllegalAccessException for kinds they do not produce, and
 * the public evaluate methods turn that into 0, null or false.
 */
package net.elrivo.butterfly.launcher.liveback.action;

import net.elrivo.butterfly.launcher.liveback.common.DebugInfo;

public abstract class Function {

	/**
	 * Receives the buffer positioned just after the NAME( prefix, or at the start of a constant,
	 * and returns true only if it read all its operands. On success the compound parsers have
	 * deleted through their own closing parenthesis, while ConstFunction leaves the buffer
	 * untouched.
	 */
	protected abstract boolean parse(StringBuffer syntax);

	/**
	 * Returns 0 when the node does not produce a long; for example, calling this on a NOT(...)
	 * node gives 0. Only IllegalAccessException is caught, so runtime exceptions such as
	 * NumberFormatException or ArithmeticException still reach the caller.
	 */
	public long evaluateLong(ActionTarget actionTarget) {
		long rc = 0;
		try {
			rc = evaluateLongImpl(actionTarget);
		} catch (IllegalAccessException e) {
			// Do nothing
		}
		return rc;
	}

	/**
	 * Null stands both for a node that does not produce strings and for a lookup below that found
	 * nothing.
	 */
	public String evaluateString(ActionTarget actionTarget) {
		String rc = null;
		try {
			rc = evaluateStringImpl(actionTarget);
		} catch (IllegalAccessException e) {
			// Do nothing
		}
		return rc;
	}

	/**
	 * False is returned both for a real false and for a node that does not produce booleans, so
	 * callers cannot tell the two apart.
	 */
	public boolean evaluateBoolean(ActionTarget actionTarget) {
		boolean rc = false;
		try {
			rc = evaluateBooleanImpl(actionTarget);
		} catch (IllegalAccessException e) {
			// Do nothing
		}
		return rc;
	}

	/**
	 * Each concrete function implements the kind it produces; the typed bases below supply
	 * throwing versions of the other two.
	 */
	protected abstract long evaluateLongImpl(ActionTarget actionTarget)
			throws IllegalAccessException;

	protected abstract String evaluateStringImpl(ActionTarget actionTarget)
			throws IllegalAccessException;

	protected abstract boolean evaluateBooleanImpl(ActionTarget actionTarget)
			throws IllegalAccessException;

	/**
	 * Returns null when the chosen parser fails, and by then the buffer may already be partly
	 * consumed. The buffer is mutated: the prefix and everything the parser reads are deleted,
	 * which is how an enclosing parser learns where its next separator is.
	 */
	public static Function getFunction(StringBuffer syntax) {

		Function function = null;

		// This snapshot is taken before any deletion, so every startsWith test sees the text as it
		// arrived.
		String str = syntax.toString();
		// Each branch deletes exactly the length of its own prefix, so the operand parser starts
		// at the first character inside the parenthesis; for example "RANDOM(1,5)" leaves "1,5)".
		if (str.startsWith("RANDOM(")) {
			int syntaxBaseLength = "RANDOM(".length();
			DebugInfo.logFunction("[getFunction]RandomFunction creation");
			Function tmpFunction = new RandomFunction();
			// delete returns the same buffer object, so the parser reads from, and consumes, the
			// caller's buffer.
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("PLUS(")) {
			int syntaxBaseLength = "PLUS(".length();
			DebugInfo.logFunction("[getFunction]PlusFunction creation");
			Function tmpFunction = new PlusFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("MINUS(")) {
			int syntaxBaseLength = "MINUS(".length();
			DebugInfo.logFunction("[getFunction]MinusFunction creation");
			Function tmpFunction = new MinusFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("MULTI(")) {
			int syntaxBaseLength = "MULTI(".length();
			DebugInfo.logFunction("[getFunction]MultiFunction creation");
			Function tmpFunction = new MultiFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("DIV(")) {
			int syntaxBaseLength = "DIV(".length();
			DebugInfo.logFunction("[getFunction]DivFunction creation");
			Function tmpFunction = new DivFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("MOD(")) {
			// "MOD(" and "DIV(" both have four characters, so this removes the MOD( prefix
			// exactly.
			int syntaxBaseLength = "DIV(".length();
			DebugInfo.logFunction("[getFunction]ModFunction creation");
			Function tmpFunction = new ModFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("TOUCHX(")) {
			int syntaxBaseLength = "TOUCHX(".length();
			DebugInfo.logFunction("[getFunction]TouchXFunction creation");
			Function tmpFunction = new TouchXFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("TOUCHY(")) {
			int syntaxBaseLength = "TOUCHY(".length();
			DebugInfo.logFunction("[getFunction]TouchYFunction creation");
			Function tmpFunction = new TouchYFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("CURRENTX(")) {
			int syntaxBaseLength = "CURRENTX(".length();
			DebugInfo.logFunction("[getFunction]CurrentXFunction creation");
			Function tmpFunction = new CurrentXFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("CURRENTY(")) {
			int syntaxBaseLength = "CURRENTY(".length();
			DebugInfo.logFunction("[getFunction]CurrentYFunction creation");
			Function tmpFunction = new CurrentYFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("WIDTH(")) {
			int syntaxBaseLength = "WIDTH(".length();
			DebugInfo.logFunction("[getFunction]WidthFunction creation");
			Function tmpFunction = new WidthFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("HEIGHT(")) {
			int syntaxBaseLength = "HEIGHT(".length();
			DebugInfo.logFunction("[getFunction]HeightFunction creation");
			Function tmpFunction = new HeightFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("CURRENTALPHA(")) {
			int syntaxBaseLength = "CURRENTALPHA(".length();
			DebugInfo.logFunction("[getFunction]CurrentAlphaFunction creation");
			Function tmpFunction = new CurrentAlphaFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("CURRENTANGLE(")) {
			int syntaxBaseLength = "CURRENTANGLE(".length();
			DebugInfo.logFunction("[getFunction]CurrentAngleFunction creation");
			Function tmpFunction = new CurrentAngleFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("CURRENTSCALE(")) {
			int syntaxBaseLength = "CURRENTSCALE(".length();
			DebugInfo.logFunction("[getFunction]CurrentScaleFunction creation");
			Function tmpFunction = new CurrentScaleFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("OBJECTCOUNT(")) {
			int syntaxBaseLength = "OBJECTCOUNT(".length();
			DebugInfo.logFunction("[getFunction]ObjectCountFunction creation");
			Function tmpFunction = new ObjectCountFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("MAX(")) {
			int syntaxBaseLength = "MAX(".length();
			DebugInfo.logFunction("[getFunction]MaxFunction creation");
			Function tmpFunction = new MaxFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("MIN(")) {
			int syntaxBaseLength = "MIN(".length();
			DebugInfo.logFunction("[getFunction]MinFunction creation");
			Function tmpFunction = new MinFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("NOT(")) {
			int syntaxBaseLength = "NOT(".length();
			DebugInfo.logFunction("[getFunction]NotFunction creation");
			Function tmpFunction = new NotFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("AND(")) {
			// "NOT(" and "AND(" both have four characters, so this removes the AND( prefix
			// exactly.
			int syntaxBaseLength = "NOT(".length();
			DebugInfo.logFunction("[getFunction]AndFunction creation");
			Function tmpFunction = new AndFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("OR(")) {
			int syntaxBaseLength = "OR(".length();
			DebugInfo.logFunction("[getFunction]OrFunction creation");
			Function tmpFunction = new OrFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("EQUAL(")) {
			int syntaxBaseLength = "EQUAL(".length();
			DebugInfo.logFunction("[getFunction]EqualFunction creation");
			Function tmpFunction = new EqualFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("LT(")) {
			int syntaxBaseLength = "LT(".length();
			DebugInfo.logFunction("[getFunction]LTFunction creation");
			Function tmpFunction = new LTFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("GT(")) {
			int syntaxBaseLength = "GT(".length();
			DebugInfo.logFunction("[getFunction]GTFunction creation");
			Function tmpFunction = new GTFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("EQ(")) {
			int syntaxBaseLength = "EQ(".length();
			DebugInfo.logFunction("[getFunction]EQFunction creation");
			Function tmpFunction = new EQFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("STATE(")) {
			int syntaxBaseLength = "STATE(".length();
			DebugInfo.logFunction("[getFunction]StateFunction creation");
			Function tmpFunction = new StateFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else if (str.startsWith("GETIMAGE(")) {
			int syntaxBaseLength = "GETIMAGE(".length();
			DebugInfo.logFunction("[getFunction]GetImageFunction creation");
			Function tmpFunction = new GetImageFunction();
			if (tmpFunction.parse(syntax.delete(0, syntaxBaseLength))) {
				function = tmpFunction;
			}
		} else {
			// Any text without a known prefix, such as a bare number or a word, is taken as a
			// constant. The buffer is passed without deletion, and ConstFunction.parse does not
			// delete either, so the enclosing parser's indexOf finds the separator right after the
			// constant.
			Function tmpFunction = new ConstFunction();
			DebugInfo.logFunction("[getFunction]ConstFunction creation");
			if (tmpFunction.parse(syntax)) {
				function = tmpFunction;
			}
		}

		return function;
	}

	/**
	 * Base for nodes that yield only a long; asking one for a string or a boolean throws, which
	 * the public evaluate methods turn into null or false. checkLongFunc and getLong key on this
	 * type.
	 */
	public static abstract class LongFunction extends Function {

		protected String evaluateStringImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		protected boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Shared parser for NAME(a,b) where both operands must be long-valued and the node yields a
	 * long.
	 */
	private abstract static class LongOp2LongFunction extends LongFunction {

		/**
		 * getFunction discards the node whenever parse returns false, so evaluation only sees
		 * nodes with both operands set.
		 */
		protected Function mOperand1;
		protected Function mOperand2;

		/**
		 * Trace for "PLUS(3,4)": after the prefix is removed the buffer holds "3,4)". Operand1 is
		 * the constant 3 and the buffer is unchanged; deleting through the comma leaves "4)";
		 * operand2 is the constant 4; deleting through ")" leaves "". For "PLUS(PLUS(1,2),3)" the
		 * inner parse consumes "1,2)", so the comma found next is the outer one.
		 */
		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			// A constant passes only if its text parses as a long, so "PLUS(1, 2)" fails on
			// operand2 because " 2" keeps its leading space.
			if (!checkLongFunc(function)) {
				DebugInfo.logFunction("[LongOp2LongFunction.parse]operand1 parse error");
			} else {
				mOperand1 = function;
				// The search starts at the already trimmed buffer start, so this is the comma
				// right after operand1, whether operand1 was a constant or a nested call that
				// consumed its own parenthesis.
				int index1 = syntax.indexOf(",");
				if (index1 >= 0) {
					syntax.delete(0, index1 + 1);
					function = Function.getFunction(syntax);
					if (!checkLongFunc(function)) {
						DebugInfo.logFunction("[LongOp2LongFunction.parse]operand2 parse error");
					} else {
						mOperand2 = function;
						// Deleting through this ")" closes this call; any text after it stays for
						// the enclosing parser.
						int index2 = syntax.indexOf(")");
						if (index2 >= 0) {
							syntax.delete(0, index2 + 1);
							rc = true;
						}
					}
				}
			}

			return rc;
		}
	}

	/**
	 * Same two-operand parse as LongOp2LongFunction, but the node yields a boolean; LT, GT and EQ
	 * are built on it.
	 */
	private abstract static class LongOp2BooleanFunction extends BooleanFunction {

		protected Function mOperand1;
		protected Function mOperand2;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkLongFunc(function)) {
				DebugInfo.logFunction("[LongOp2BooleanFunction.parse]operand1 parse error");
			} else {
				mOperand1 = function;
				int index1 = syntax.indexOf(",");
				if (index1 >= 0) {
					syntax.delete(0, index1 + 1);
					function = Function.getFunction(syntax);
					if (!checkLongFunc(function)) {
						DebugInfo.logFunction("[LongOp2BooleanFunction.parse]operand2 parse error");
					} else {
						mOperand2 = function;
						// If no ")" is found, index2 is -1 and the parse fails.
						int index2 = syntax.indexOf(")");
						if (index2 >= 0) {
							syntax.delete(0, index2 + 1);
							rc = true;
						}
					}
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(x) with one boolean operand, used by NOT; a constant qualifies only if its
	 * text is exactly "true" or "false".
	 */
	private abstract static class BooleanOp1BooleanFunction extends
			BooleanFunction {

		protected Function mOperand;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkBooleanFunc(function)) {
				DebugInfo.logFunction("[BooleanOp1BooleanFunction.parse]operand parse error");
			} else {
				mOperand = function;
				// Consumes up to and including the first ")" after the operand, which closes this
				// call.
				int endIndex = syntax.indexOf(")");
				if (endIndex >= 0) {
					syntax.delete(0, endIndex + 1);
					rc = true;
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(a,b) with two boolean operands, used by AND and OR.
	 */
	private abstract static class BooleanOp2BooleanFunction extends
			BooleanFunction {

		protected Function mOperand1;
		protected Function mOperand2;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkBooleanFunc(function)) {
				DebugInfo.logFunction("[BooleanOp2BooleanFunction.parse]operand1 parse error");
			} else {
				mOperand1 = function;
				int index1 = syntax.indexOf(",");
				if (index1 >= 0) {
					syntax.delete(0, index1 + 1);
					function = Function.getFunction(syntax);
					if (!checkBooleanFunc(function)) {
						DebugInfo.logFunction("[BooleanOp2BooleanFunction.parse]operand2 parse error");
					} else {
						mOperand2 = function;
						int index2 = syntax.indexOf(")");
						if (index2 >= 0) {
							syntax.delete(0, index2 + 1);
							rc = true;
						}
					}
				}
			}

			return rc;
		}
	}

	/**
	 * Base for nodes that yield only a String; checkStringFunc and getString key on this type.
	 */
	public static abstract class StringFunction extends Function {

		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		protected boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * Parser for NAME(x) with one string operand and a string result; STATE and GETIMAGE are built
	 * on it.
	 */
	private abstract static class StringOp1StringFunction extends
			StringFunction {

		protected Function mOperand;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			// Any constant passes checkStringFunc, so numeric text such as "12" is also accepted
			// as an id.
			if (!checkStringFunc(function)) {
				DebugInfo.logFunction("[StringOp1StringFunction.parse]operand parse error");
			} else {
				mOperand = function;
				int endIndex = syntax.indexOf(")");
				if (endIndex >= 0) {
					syntax.delete(0, endIndex + 1);
					rc = true;
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(x) with one string operand and a boolean result.
	 */
	private abstract static class StringOp1BooleanFunction extends
			BooleanFunction {

		protected Function mOperand;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkStringFunc(function)) {
				DebugInfo.logFunction("[BooleanOp1BooleanFunction.parse]operand parse error");
			} else {
				mOperand = function;
				int endIndex = syntax.indexOf(")");
				if (endIndex >= 0) {
					syntax.delete(0, endIndex + 1);
					rc = true;
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(x) with one string operand and a long result; it is the shared base of the
	 * lookups from TOUCHX to CURRENTSCALE.
	 */
	private abstract static class StringOp1LongFunction extends LongFunction {

		protected Function mOperand;

		protected boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkStringFunc(function)) {
				DebugInfo.logFunction("[StringOp1LongFunction.parse]operand parse error");
			} else {
				mOperand = function;
				int endIndex = syntax.indexOf(")");
				if (endIndex >= 0) {
					syntax.delete(0, endIndex + 1);
					rc = true;
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(a,b) with two string operands and a boolean result, used by EQUAL.
	 */
	private abstract static class StringOp2BooleanFunction extends
			BooleanFunction {

		protected Function mOperand1;
		protected Function mOperand2;

		public boolean parse(StringBuffer syntax) {
			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkStringFunc(function)) {
				DebugInfo.logFunction("[StringOp2BooleanFunction.parse]operand1 parse error");
			} else {
				mOperand1 = function;
				int index1 = syntax.indexOf(",");
				if (index1 >= 0) {
					syntax.delete(0, index1 + 1);
					function = Function.getFunction(syntax);
					if (!checkStringFunc(function)) {
						DebugInfo.logFunction("[StringOp2BooleanFunction.parse]operand2 parse error");
					} else {
						mOperand2 = function;
						int index2 = syntax.indexOf(")");
						if (index2 >= 0) {
							syntax.delete(0, index2 + 1);
							rc = true;
						}
					}
				}
			}

			return rc;
		}
	}

	/**
	 * Parser for NAME(a,b) with two string operands and a long result, used by OBJECTCOUNT.
	 */
	private abstract static class StringOp2LongFunction extends LongFunction {

		protected Function mOperand1;
		protected Function mOperand2;

		protected boolean parse(StringBuffer syntax) {

			boolean rc = false;

			Function function = Function.getFunction(syntax);
			if (!checkStringFunc(function)) {
				DebugInfo.logFunction("[StringOp2LongFunction.parse]operand1 parse error");
			} else {
				mOperand1 = function;
				int index1 = syntax.indexOf(",");
				if (index1 >= 0) {
					syntax.delete(0, index1 + 1);
					function = Function.getFunction(syntax);
					if (!checkStringFunc(function)) {
						DebugInfo.logFunction("[StringOp2LongFunction.parse]operand2 parse error");
					} else {
						mOperand2 = function;
						int index2 = syntax.indexOf(")");
						if (index2 >= 0) {
							syntax.delete(0, index2 + 1);
							rc = true;
						}
					}
				}
			}

			return rc;
		}

	}

	/**
	 * Base for nodes that yield only a boolean; checkBooleanFunc and getBoolean key on this type.
	 */
	public static abstract class BooleanFunction extends Function {

		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}

		protected String evaluateStringImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			throw new IllegalAccessException();
		}
	}

	/**
	 * RANDOM(a,b) returns a value in the half-open range from the smaller operand up to the larger
	 * one, whichever order they are given in.
	 */
	private static class RandomFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long min = getLong(mOperand1, actionTarget);
			long max = getLong(mOperand2, actionTarget);

			long rc = 0;
			// Math.random() lies in [0,1), so for RANDOM(1,5) the product lies in [0,4), the
			// truncating cast gives 0 to 3, and the result is 1 to 4. RANDOM(5,1) takes the else
			// branch and has the same range. Equal operands give that value, since the span is 0.
			if (min < max) {
				rc = min + (long) (Math.random() * (max - min));
			} else {
				rc = max + (long) (Math.random() * (min - max));
			}

			return rc;
		}
	}

	private static class PlusFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return getLong(mOperand1, actionTarget)
					+ getLong(mOperand2, actionTarget);
		}
	}

	private static class MinusFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return getLong(mOperand1, actionTarget)
					- getLong(mOperand2, actionTarget);
		}
	}

	private static class MultiFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return getLong(mOperand1, actionTarget)
					* getLong(mOperand2, actionTarget);
		}
	}

	/**
	 * DIV(a,b) divides in float and truncates the result to an int.
	 */
	private static class DivFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			// DIV(7,2) gives 3.5, truncated to 3, and DIV(-7,2) gives -3. Magnitudes beyond 2^24
			// lose precision in the float conversion, and the int cast clamps to the int range.
			// With a divisor of 0 the cast yields Integer.MAX_VALUE or MIN_VALUE for a nonzero
			// dividend, and 0 for 0/0 (NaN).
			float f1 = (float) getLong(mOperand1, actionTarget);
			float f2 = (float) getLong(mOperand2, actionTarget);

			return (int) (f1 / f2);
		}
	}

	private static class ModFunction extends LongOp2LongFunction {
		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			// Java % keeps the sign of the dividend, so MOD(-7,3) gives -1. A divisor of 0 throws
			// ArithmeticException, which evaluateLong does not catch.
			return getLong(mOperand1, actionTarget)
					% getLong(mOperand2, actionTarget);
		}
	}

	/**
	 * Resolves the operand's text as an id through actionTarget.getActionTarget and returns that
	 * target's touch X. It returns -1 when the id is null or no target is found.
	 */
	private static class TouchXFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getTouchX() : -1;
			return rc;
		}
	}

	/**
	 * Same lookup as TOUCHX, reading getTouchY.
	 */
	private static class TouchYFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getTouchY() : -1;
			return rc;
		}
	}

	/**
	 * Same lookup, reading the target's position X through getPosX.
	 */
	private static class CurrentXFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getPosX() : -1;
			return rc;
		}
	}

	/**
	 * Same lookup, reading getPosY.
	 */
	private static class CurrentYFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getPosY() : -1;
			return rc;
		}
	}

	/**
	 * Same lookup, reading getWidth.
	 */
	private static class WidthFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getWidth() : -1;
			return rc;
		}
	}

	/**
	 * Same lookup, reading getHeight.
	 */
	private static class HeightFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			rc = tmp != null ? tmp.getHeight() : -1;
			return rc;
		}
	}

	/**
	 * Only a PropertyActionTarget carries alpha; a target of any other kind gives -1, as an
	 * unknown id does.
	 */
	private static class CurrentAlphaFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			if (tmp != null && tmp instanceof ActionTarget.PropertyActionTarget) {
				ActionTarget.PropertyActionTarget pactionTarget = (ActionTarget.PropertyActionTarget) tmp;
				rc = pactionTarget.getAlpha();
			} else {
				rc = -1;
			}
			return rc;
		}
	}

	/**
	 * Same property lookup as CURRENTALPHA, reading getAngle.
	 */
	private static class CurrentAngleFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			if (tmp != null && tmp instanceof ActionTarget.PropertyActionTarget) {
				ActionTarget.PropertyActionTarget pactionTarget = (ActionTarget.PropertyActionTarget) tmp;
				rc = pactionTarget.getAngle();
			} else {
				rc = -1;
			}
			return rc;

		}
	}

	/**
	 * Same property lookup as CURRENTALPHA, reading getScale.
	 */
	private static class CurrentScaleFunction extends StringOp1LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget tmp = null;
			String id = getString(mOperand, actionTarget);
			if (id != null) {
				tmp = actionTarget.getActionTarget(id);
			}
			if (tmp != null && tmp instanceof ActionTarget.PropertyActionTarget) {
				ActionTarget.PropertyActionTarget pactionTarget = (ActionTarget.PropertyActionTarget) tmp;
				rc = pactionTarget.getScale();
			} else {
				rc = -1;
			}
			return rc;

		}
	}

	/**
	 * Returns the image name of an ImageActionTarget with the given id. It returns null for a null
	 * actionTarget, an unknown id or a target of another kind.
	 */
	private static class GetImageFunction extends StringOp1StringFunction {

		@Override
		protected String evaluateStringImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			String rc = null;
			ActionTarget tmp = null;
			if (actionTarget != null) {
				String id = getString(mOperand, actionTarget);
				if (id != null) {
					tmp = actionTarget.getActionTarget(id);
				}
				if (tmp != null
						&& tmp instanceof ActionTarget.ImageActionTarget) {
					ActionTarget.ImageActionTarget imageActionTarget = (ActionTarget.ImageActionTarget) tmp;
					rc = imageActionTarget.getImageName();
				}
			}
			return rc;
		}
	}

	/**
	 * OBJECTCOUNT(pageId,type) asks a PageActionTarget for its count of objects of the given type.
	 * Unlike the lookups above, a failed lookup or a non-page target yields 0, not -1.
	 */
	private static class ObjectCountFunction extends StringOp2LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget) {
			long rc = 0;
			ActionTarget pageActionTarget = null;
			String id = getString(mOperand1, actionTarget);
			String objectType = getString(mOperand2, actionTarget);
			if (id != null && objectType != null) {
				pageActionTarget = actionTarget.getActionTarget(id);
				if (pageActionTarget != null
						&& pageActionTarget instanceof ActionTarget.PageActionTarget) {
					ActionTarget.PageActionTarget pactionTarget = (ActionTarget.PageActionTarget) pageActionTarget;
					rc = pactionTarget.getObjectCount(objectType);
				}
			}

			return rc;
		}
	}

	/**
	 * Both operands are always evaluated, so a RANDOM operand draws its number even when it is not
	 * the smaller one.
	 */
	private static class MinFunction extends LongOp2LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long value1 = getLong(mOperand1, actionTarget);
			long value2 = getLong(mOperand2, actionTarget);
			return Math.min(value1, value2);
		}
	}

	private static class MaxFunction extends LongOp2LongFunction {

		@Override
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long value1 = getLong(mOperand1, actionTarget);
			long value2 = getLong(mOperand2, actionTarget);
			return Math.max(value1, value2);
		}
	}

	/**
	 * NOT(x) negates its boolean operand.
	 */
	private static class NotFunction extends BooleanOp1BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return !getBoolean(mOperand, actionTarget);
		}
	}

	private static class AndFunction extends BooleanOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			// Both operands are evaluated before they are combined, so the second is evaluated
			// even when the first already decides the result; the same holds in OrFunction.
			boolean b1 = getBoolean(mOperand1, actionTarget);
			boolean b2 = getBoolean(mOperand2, actionTarget);
			return b1 && b2;
		}
	}

	private static class OrFunction extends BooleanOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			boolean b1 = getBoolean(mOperand1, actionTarget);
			boolean b2 = getBoolean(mOperand2, actionTarget);
			return b1 || b2;
		}
	}

	/**
	 * EQUAL compares operand text exactly and case-sensitively. If either side is null, for
	 * example STATE of an unknown id, the result is false, even when both are null.
	 */
	private static class EqualFunction extends StringOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			String str1 = getString(mOperand1, actionTarget);
			String str2 = getString(mOperand2, actionTarget);
			boolean rc = str1 != null && str2 != null && str1.equals(str2);
			return rc;
		}
	}

	/**
	 * LT(a,b) is true only when a is strictly less than b; GT below is the mirror case.
	 */
	private static class LTFunction extends LongOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long value1 = getLong(mOperand1, actionTarget);
			long value2 = getLong(mOperand2, actionTarget);
			return value1 < value2;
		}
	}

	private static class GTFunction extends LongOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long value1 = getLong(mOperand1, actionTarget);
			long value2 = getLong(mOperand2, actionTarget);
			return value1 > value2;
		}
	}

	/**
	 * EQ compares numbers, while EQUAL compares text: EQ(07,7) is true because "07" parses to 7,
	 * but EQUAL(07,7) is false.
	 */
	private static class EQFunction extends LongOp2BooleanFunction {

		public boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			long value1 = getLong(mOperand1, actionTarget);
			long value2 = getLong(mOperand2, actionTarget);
			return value1 == value2;
		}
	}

	/**
	 * Looks up an Actioner by id through getActionerById and returns its mActionState field. It
	 * returns null when the target, the id or the actioner is missing.
	 */
	private static class StateFunction extends StringOp1StringFunction {

		@Override
		protected String evaluateStringImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			String rc = null;
			if (actionTarget != null) {
				String id = getString(mOperand, actionTarget);
				if (id != null) {
					Actioner actioner = actionTarget.getActionerById(id);
					if (actioner != null) {
						rc = actioner.mActionState;
					}
				}
			}
			return rc;
		}
	}

	/**
	 * Leaf node holding the raw text of a literal. It serves all three kinds by converting mValue
	 * on demand, which is why the check and get helpers handle it separately from the typed bases.
	 */
	private static class ConstFunction extends Function {

		/**
		 * Text from the buffer start up to the next ',' or ')', with any surrounding spaces kept.
		 */
		protected String mValue;

		/**
		 * Throws NumberFormatException when mValue is not a long; checkLongFunc calls isLong
		 * first, at parse time.
		 */
		public long getLong() {
			return Long.parseLong(mValue);
		}

		public String getString() {
			return mValue;
		}

		/**
		 * Boolean.parseBoolean accepts "true" in any letter case and maps all other text,
		 * including null, to false.
		 */
		public boolean getBoolean() {
			return Boolean.parseBoolean(mValue);
		}

		/**
		 * Probes parseLong and swallows the failure: "-3" passes, while "3.5" and " 3" do not.
		 */
		public boolean isLong() {
			boolean rc = false;
			try {
				Long.parseLong(mValue);
				rc = true;
			} catch (NumberFormatException e) {
			}
			return rc;
		}

		/**
		 * Only the exact lowercase words match, so a constant "TRUE" is rejected as a boolean
		 * operand, although getBoolean would read it as true.
		 */
		public boolean isBoolean() {
			boolean rc = mValue.equals("true") || mValue.equals("false");
			return rc;
		}

		/**
		 * Reads up to the first separator without deleting it, so the enclosing parser can find
		 * that ',' or ')'. For example, "42" gives "42", "3,4)" gives "3", "4)" gives "4" and
		 * "x),y" gives "x". A separator at position 0, as in ")" or ",5)", fails because the
		 * constant would be empty; a ',' with no ')' anywhere, as in "3,4", also fails.
		 */
		protected boolean parse(StringBuffer syntax) {
			boolean rc = true;

			DebugInfo.logFunction("[ConstFunction.parse]syntax=" + syntax);

			int index1 = syntax.indexOf(",");
			int index2 = syntax.indexOf(")");

			if (index1 < 0 && index2 < 0) {
				mValue = syntax.substring(0);
			} else if (index1 > 0 && index2 > 0) {
				if (index2 < index1) {
					mValue = syntax.substring(0, index2);
				} else if (index1 < index2) {
					mValue = syntax.substring(0, index1);
				} else {
					rc = false;
				}
			} else if (index1 < 0 && index2 > 0) {
				mValue = syntax.substring(0, index2);
			} else {
				rc = false;
			}
			return rc;
		}

		protected boolean evaluateBooleanImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return Boolean.parseBoolean(mValue);
		}

		/**
		 * Unlike the typed bases, a constant answers every kind without throwing
		 * IllegalAccessException. evaluateLong on non-numeric text therefore throws
		 * NumberFormatException rather than returning 0.
		 */
		protected long evaluateLongImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return Long.parseLong(mValue);
		}

		protected String evaluateStringImpl(ActionTarget actionTarget)
				throws IllegalAccessException {
			return mValue;
		}

	}

	/**
	 * Parse-time gate for long operands: it accepts any LongFunction, or a constant whose text
	 * parses as a long. A null from a failed nested parse is rejected.
	 */
	static boolean checkLongFunc(Function function) {
		boolean rc = false;
		if (function != null) {
			if (function instanceof LongFunction) {
				rc = true;
			} else if (function instanceof ConstFunction) {
				ConstFunction constFunction = (ConstFunction) function;
				if (constFunction.isLong()) {
					rc = true;
				}
			}
		}
		return rc;
	}

	/**
	 * Every constant passes, since any text can serve as a string.
	 */
	static boolean checkStringFunc(Function function) {
		boolean rc = false;
		if (function != null) {
			if (function instanceof StringFunction
					|| function instanceof ConstFunction) {
				rc = true;
			}
		}
		return rc;
	}

	/**
	 * A constant passes only if its text is exactly "true" or "false".
	 */
	static boolean checkBooleanFunc(Function function) {
		boolean rc = false;
		if (function != null) {
			if (function instanceof BooleanFunction) {
				rc = true;
			} else if (function instanceof ConstFunction) {
				ConstFunction constFunction = (ConstFunction) function;
				if (constFunction.isBoolean()) {
					rc = true;
				}
			}
		}
		return rc;
	}

	/**
	 * Evaluation-time counterpart of checkLongFunc; it returns -1 for any other node kind,
	 * including null, since instanceof is false for null.
	 */
	private static long getLong(Function function, ActionTarget actionTarget) {
		long rc = -1;
		if (function instanceof LongFunction) {
			rc = function.evaluateLong(actionTarget);
		} else if (function instanceof ConstFunction) {
			ConstFunction constFunction = (ConstFunction) function;
			rc = constFunction.getLong();
		}
		return rc;
	}

	/**
	 * Returns null for any node that is neither a StringFunction nor a constant.
	 */
	private static String getString(Function function, ActionTarget actionTarget) {
		String rc = null;
		if (function instanceof StringFunction) {
			rc = function.evaluateString(actionTarget);
		} else if (function instanceof ConstFunction) {
			ConstFunction constFunction = (ConstFunction) function;
			rc = constFunction.getString();
		}
		return rc;
	}

	/**
	 * Returns false for any node that is neither a BooleanFunction nor a constant.
	 */
	private static boolean getBoolean(Function function,
			ActionTarget actionTarget) {
		boolean rc = false;
		if (function instanceof BooleanFunction) {
			rc = function.evaluateBoolean(actionTarget);
		} else if (function instanceof ConstFunction) {
			ConstFunction constFunction = (ConstFunction) function;
			rc = constFunction.getBoolean();
		}
		return rc;
	}

}

/*
 * Decides whether a survey item is accessible by checking its condition text against the answers
 * stored in a SurveyInstance. validateItemCondition splits the condition on | into alternatives
 * and tries them in order. A plain alternative is read through Script parameters. One with square
 * brackets or a standalone AND or OR word is flattened by splitAndOrExpression into operands,
 * operator words and a trailing A or D flag, which evaluateAndOrVector then folds by calling
 * evaluateAndOrExpression on each operand. evaluateAndOrExpression recurses for nested groups and
 * passes single answer tests to validateExpression; all methods are static and share no state.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.Script;
import com.dorvovik.net.AnswerPacket;

import java.util.Vector;

public class ExpressionEvaluator
{

    /**
     * Splits a boolean expression into a Vector of Strings, of all subexpressions. Separates the String objects by
     * operators AND and OR, and adds AND and OR tokens in the vector. A trailing access flag (A or D) is added as
     * the last element. For example,
     *
     * "[ans survey1.q1 = 0] OR [ans survey1.q2 = 0] AND [ans survey1.q3 = 0]" Is split into a vector 0="ans survey1.q1
     * = 0" 1="OR" 2="ans survey1.q2 = 0" 3="AND" 4="ans survey1.q3 = 0"
     *
     */
    private static Vector<String> splitAndOrExpression(String exp)
    {
        String expression, tmp;
        StringBuffer buf;
        Vector<String> vector;
        char c;
        // Depth of open square brackets: only at depth 0 do brackets, AND, OR and the flag split
        // the text, while anything deeper is copied into buf so a nested group stays one element
        // that is split again when evaluated.
        int bracket_count = 0;

        expression = exp.trim();
        if (expression.length() == 0)
        {
            vector = new Vector<String>();
        }
        else
        {
            buf = new StringBuffer();
            vector = new Vector<String>();
            for (int i = 0; i < expression.length(); i++)
            {
                c = expression.charAt(i);
                // tmp is the text gathered since the last split, trimmed and stripped of edge
                // commas; it is taken before c is handled, so it never contains c.
                tmp = removeExcessSeparator(buf.toString().trim());
                // An opening bracket at depth 0 closes off any loose text before it and is not
                // copied; a nested one is copied so the inner group keeps its brackets.
                if (c == '[')
                {
                    if (tmp.length() != 0 && bracket_count == 0)
                    {
                        vector.addElement(tmp);
                        buf = new StringBuffer();
                    }
                    else if (bracket_count != 0) buf.append(c);
                    bracket_count++;
                }
                else if (c == ']')
                {
                    bracket_count--;
                    if (tmp.length() != 0 && bracket_count == 0)
                    {
                        vector.addElement(tmp);
                        buf = new StringBuffer();
                    }
                    else if (bracket_count != 0) buf.append(c);
                }
                else if ((c == 'A' || c == 'D') && i == expression.length() - 1)
                {
                    // A or D as the very last character is the access flag, later read as the last
                    // element by validateItemCondition; reaching it with a bracket still open
                    // voids the whole expression.
                    if (bracket_count != 0)
                    {
                        Console.println("Invalid expression: " + expression);
                        return new Vector<String>();
                    }
                    if (tmp.length() != 0)
                    {
                        vector.addElement(tmp);
                        buf = new StringBuffer();
                        vector.addElement(String.valueOf(c));
                    }
                    else
                    {
                        vector.addElement(String.valueOf(c));
                        buf = new StringBuffer();
                    }
                }
                else if (isOperatorAt(expression, i, "OR"))
                {
                    // OR counts only as a whole word (see isOperatorAt); at depth 0 it ends the
                    // current operand and becomes its own element, while inside brackets it is
                    // copied back into buf.
                    if (bracket_count == 0)
                    {
                        if (tmp.length() != 0)
                        {
                            vector.addElement(tmp);
                            buf = new StringBuffer();
                            vector.addElement("OR");
                        }
                        else
                        {
                            vector.addElement("OR");
                            buf = new StringBuffer();
                        }
                    }
                    else buf.append("OR");
                    i++;
                }
                else if (isOperatorAt(expression, i, "AND"))
                {
                    if (bracket_count == 0)
                    {
                        if (tmp.length() != 0)
                        {
                            vector.addElement(tmp);
                            buf = new StringBuffer();
                            vector.addElement("AND");
                        }
                        else
                        {
                            vector.addElement("AND");
                            buf = new StringBuffer();
                        }
                    }
                    else buf.append("AND");
                    i = i + 2;
                }
                else if (c != ' ') buf.append(c);
            }
            // Spaces are never copied, so operands come out without them: [ans q1 = 0] OR [hasans
            // q2] A yields ansq1=0, OR, hasansq2 and A. Text left after the last split becomes the
            // final element.
            if (buf.toString().trim().length() != 0 && bracket_count == 0)
                vector.addElement(removeExcessSeparator(buf.toString().trim()));
            if (bracket_count != 0)
            {
                Console.println("Invalid expression: " + expression);
                vector = new Vector<String>();
            }
        }
        return vector;
    }

    /**
     * True when the operator word starts at index i as a word of its own, not as part of a longer
     * word such as ORDER or BRAND.
     */
    public static boolean isOperatorAt(String expression, int i, String operator)
    {
        // A boundary is any character that cannot be part of a Java identifier: in A ORDER the O
        // at index 2 is rejected because D follows it, while in x OR y the O at index 2 is
        // accepted.
        int end = i + operator.length();
        return expression.startsWith(operator, i)
                && (i == 0 || !Character.isJavaIdentifierPart(expression.charAt(i - 1)))
                && (end == expression.length() || !Character.isJavaIdentifierPart(expression.charAt(end)));
    }

    /**
     * True when AND or OR stands in the text as a word of its own.
     */
    public static boolean hasOperator(String expression)
    {
        for (int i = 0; i < expression.length(); i++)
        {
            if (isOperatorAt(expression, i, "AND") || isOperatorAt(expression, i, "OR")) return true;
        }
        return false;
    }

    /**
     * Removes excess separators, eg. commas, from each expression
     */
    private static String removeExcessSeparator(String str)
    {
        str = str.trim();
        while (str.startsWith(",")) str = str.substring(1);
        while (str.endsWith(",")) str = str.substring(0, str.length() - 1);
        return str;
    }

    /**
     * Evaluates all the AND and OR statements in the vector of expressions created by splitAndOrExpressions() method.
     *
     */
    private static boolean evaluateAndOrVector(Vector<String> expressionVector, SurveyInstance survey_instance)
    {
        // expression is the caller's own vector, so the folding below rewrites it in place; the
        // access flag stays the last element, which validateItemCondition reads afterwards.
        Vector<String> expression = expressionVector;
        int i;

        // in case expression only contains a single operand followed by an access flag,
        // we convert the operand to a "true" or "false" string statement
        if (expression.indexOf("AND") == -1 && expression.indexOf("OR") == -1 && expression.size() == 2)
        {
            if (evaluateAndOrExpression(expression.elementAt(0), survey_instance))
                expression.setElementAt("true", 0);
            else
                expression.setElementAt("false", 0);
        }

        // AND is folded before OR, giving it higher precedence. Each step writes true or false
        // into the operator's slot and removes the right neighbour before the left, so index i - 1
        // still points at the left one; x, OR, y, AND, z, A becomes x, OR, r, A and then one
        // result followed by A.
        while ((i = expression.indexOf("AND")) != -1)
        {
            String operand = expression.elementAt(i);
            if ("AND".equals(operand))
            {
                // Operands already folded are the strings true or false, which
                // evaluateAndOrExpression returns at once; && skips the right operand when the
                // left is false.
                if (evaluateAndOrExpression(expression.elementAt(i - 1), survey_instance)
                        && evaluateAndOrExpression(expression.elementAt(i + 1), survey_instance))
                    expression.setElementAt("true", i);
                else
                    expression.setElementAt("false", i);
                expression.removeElementAt(i + 1);
                expression.removeElementAt(i - 1);
            }
        }
        while ((i = expression.indexOf("OR")) != -1)
        {
            String operand = expression.elementAt(i);
            if ("OR".equals(operand))
            {
                if (evaluateAndOrExpression(expression.elementAt(i - 1), survey_instance)
                        || evaluateAndOrExpression(expression.elementAt(i + 1), survey_instance))
                    expression.setElementAt("true", i);
                else
                    expression.setElementAt("false", i);
                expression.removeElementAt(i + 1);
                expression.removeElementAt(i - 1);
            }
        }
        if ("true".equals(expression.elementAt(0))) return true;
        return false;
    }

    /**
     * Returns whether one operand holds: the literal true or false, a single ans or hasans test,
     * or, when brackets or a standalone AND or OR appear, a whole expression that is split and
     * folded recursively. Unrecognised or unresolved tests give false.
     */
    public static boolean evaluateAndOrExpression(String expression, SurveyInstance survey_instance)
    {
        String cmpexpr = expression;
        if (cmpexpr.indexOf("[") == -1 && cmpexpr.indexOf("]") == -1 && !hasOperator(cmpexpr))
        {
            if (cmpexpr.equals("true")) return true;
            if (cmpexpr.equals("false")) return false;

            // All spaces are removed and the text is wrapped in parentheses before Script reads
            // its parameters.
            while (cmpexpr.indexOf(" ") != -1)
            {
                cmpexpr = cmpexpr.substring(0, cmpexpr.indexOf(" ")) + cmpexpr.substring(cmpexpr.indexOf(" ") + 1);
            }
            cmpexpr = "(" + cmpexpr + ")";

            String p1 = Script.getFirstParameter(cmpexpr);
            if (p1.equals("ans"))
            {
                // The item reference and the compared value are resolved through the survey
                // instance; if either comes back null, or the operator is missing, the test is
                // logged as invalid and ends in false.
                String ans_id = survey_instance.resolveItemReference(Script.getSecondParameter(cmpexpr));
                String operator = Script.getParameter(cmpexpr, 2);
                String right_op = survey_instance.resolveChoiceReference(ans_id, Script.getParameter(cmpexpr, 3));
                Console.println("ans_id " + ans_id + " operator: " + operator + " right_op: " + right_op);
                if (ans_id != null && operator != null && right_op != null)
                {
                    AnswerPacket ap = survey_instance.getAnswer(ans_id);
                    if (ap == null) return false;
                    if (validateExpression(operator, right_op, ap)) return true;
                }
                else
                    Console.println("Invalid expression: " + cmpexpr);
            }
            if (p1.equals("hasans"))
            {
                String ans_id = survey_instance.resolveItemReference(Script.getSecondParameter(cmpexpr));
                if (ans_id == null)
                    Console.println("Invalid expression: " + cmpexpr);
                else
                {
                    AnswerPacket ap = survey_instance.getAnswer(ans_id);
                    // hasans holds as soon as any answer is stored for the item, whatever its
                    // value.
                    if (ap != null) return true;
                }
            }
        }
        else
        {
            Vector<String> splitCondition = splitAndOrExpression(cmpexpr);
            boolean isValid = evaluateAndOrVector(splitCondition, survey_instance);
            return isValid;
        }
        return false;
    }

    /**
     * Returns whether the item is accessible. A missing or empty condition allows it; otherwise
     * the alternatives are tried left to right, the first whose test holds decides through its A
     * or D flag, and if none holds access is denied.
     */
    public static boolean validateItemCondition(SurveyInstance survey_instance, CompassSurveyItem item)
    {
        String cstr = item.getCondition();
        if (cstr == null || cstr.length() == 0)
            return true;

        String[] conditions = ReactorController.splitString(cstr, "|");
        for (int i = 0; i < conditions.length; i++)
        {
            String condition = conditions[i];
            if (condition.indexOf("[") == -1 && condition.indexOf("]") == -1 && !hasOperator(condition))
            {
                condition = "(" + condition + ")";

                String p1 = Script.getFirstParameter(condition);
                if (p1 != null)
                {
                    // A bare A or D decides at once, so one placed last acts as a default: with
                    // ans q1 = 2 A|D, a matching answer allows the item and otherwise the D
                    // alternative denies it.
                    if (p1.equals("A")) return true;
                    if (p1.equals("D")) return false;

                    if (p1.equals("ans"))
                    {
                        String ans_id = survey_instance.resolveItemReference(Script.getSecondParameter(condition));
                        String operator = Script.getParameter(condition, 2);
                        String right_op = survey_instance.resolveChoiceReference(ans_id,
                                Script.getParameter(condition, 3));
                        // The access flag is the fifth parameter of an ans alternative and the
                        // third of a hasans one; when the test does not hold the loop moves on to
                        // the next alternative.
                        String access_flag = Script.getParameter(condition, 4);
                        Console.println("ans_id " + ans_id + " operator: " + operator + " right_op: " + right_op + " "
                                + access_flag);
                        if (ans_id != null && operator != null && right_op != null && access_flag != null)
                        {
                            AnswerPacket ap = survey_instance.getAnswer(ans_id);
                            if (ap != null && validateExpression(operator, right_op, ap))
                            {
                                return access_flag.equals("A");
                            }
                        }
                        else
                            Console.println("Invalid expression: " + condition);
                    }
                    if (p1.equals("hasans"))
                    {
                        String ans_id = survey_instance.resolveItemReference(Script.getSecondParameter(condition));
                        String access_flag = Script.getParameter(condition, 2);
                        if (ans_id == null || access_flag == null)
                            Console.println("Invalid expression: " + condition);
                        else
                        {
                            AnswerPacket ap = survey_instance.getAnswer(ans_id);
                            if (ap != null)
                            {
                                return access_flag.equals("A");
                            }
                        }
                    }
                }
            }
            else
            {
                // For a compound alternative the flag is the last element of the split list; a
                // false result moves on to the next alternative instead of returning.
                Vector<String> splitCondition = splitAndOrExpression(condition);
                boolean conditionIsTrue = evaluateAndOrVector(splitCondition, survey_instance);
                if (conditionIsTrue && "A".equals(splitCondition.lastElement())) return true;
                if (conditionIsTrue && "D".equals(splitCondition.lastElement())) return false;
            }
        }
        return false;
    }

    /**
     * Compares one stored answer with the right operand, the comparison chosen by the answer's
     * type; unsupported combinations and any exception, such as a right operand that is not a
     * number where one is needed, are logged and give false.
     */
    public static boolean validateExpression(String operator,
                                             String right_op,
                                             AnswerPacket ap)
    {
        // op_eq is set by any operator containing = other than !=, so >= and <= set it too: for >=
        // against 5, an answerNumber of 5 passes the equality test first and 6 falls through to
        // op_gt, giving greater-or-equal.
        boolean op_eq = (operator.equals("!=") == false && operator.indexOf('=') != -1);
        boolean op_neq = operator.equals("!=");
        boolean op_gt = operator.startsWith(">");
        boolean op_lt = operator.startsWith("<");
        int anstype = ap.getType();
        try
        {
            if (anstype == 10)
            {
                int cmpi = Integer.parseInt(right_op.trim());
                if (op_eq && ap.answerNumber == cmpi) return true;
                if (op_neq) return (ap.answerNumber != cmpi);
                if (op_gt) return (ap.answerNumber > cmpi);
                if (op_lt) return (ap.answerNumber < cmpi);
                return false;
            }
            else if (anstype == 45)
            {
                // Only = and != are handled for type 45; other operators fall through to the
                // not-implemented message.
                boolean selected = ap.isSelected(Integer.parseInt(right_op));
                if (op_eq) return selected;
                if (op_neq) return !selected;
            }
            boolean use_numeric_cmp = (anstype == 11);
            int cmp_num = ap.answerNumber;
            // Type 9 answers are text: when both the text and the right operand parse as integers
            // they are compared as numbers unless the operator mentions contains; otherwise = and
            // != compare ignoring case, while contains and !contains test for a case-sensitive
            // substring.
            if (anstype == 9)
            {
                // first try for numbers
                try
                {
                    cmp_num = Integer.parseInt(ap.inputAnswer);
                    Integer.parseInt(right_op);
                    // numeric comparisons, except for the contains tests
                    use_numeric_cmp = operator.indexOf("contains") == -1;
                }
                catch (Exception e) // no numbers
                {
                }
                if (!use_numeric_cmp)
                {
                    if (op_eq)
                    {
                        return ap.inputAnswer.equalsIgnoreCase(right_op);
                    }
                    if (op_neq)
                    {
                        return !ap.inputAnswer.equalsIgnoreCase(right_op);
                    }
                    if (operator.startsWith("contains"))
                    {
                        return (ap.inputAnswer.indexOf(right_op) != -1);
                    }
                    if (operator.startsWith("!contains"))
                    {
                        return (ap.inputAnswer.indexOf(right_op) == -1);
                    }
                }
            }
            // Reached by type 11, and by type 9 when both sides are numeric; the same
            // equality-first order makes >= and <= work here too.
            if (use_numeric_cmp)
            {
                int cmpi = Integer.parseInt(right_op);
                if (op_eq && cmp_num == cmpi) return true;
                if (op_neq) return (cmp_num != cmpi);
                if (op_gt) return (cmp_num > cmpi);
                if (op_lt) return (cmp_num < cmpi);
            }
            // Operators not handled above, such as > on non-numeric text, end here and give false.
            Console.println("Condition or not implemented for answer type " + anstype);
        }
        catch (Exception e)
        {
            Console.println("validateExpression() failed, operator:" +
                    operator + " right_op:" + right_op + " answer type:" + anstype);
        }
        return false;
    }

}

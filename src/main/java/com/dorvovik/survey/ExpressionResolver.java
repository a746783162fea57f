/*
 * Evaluates conditions built from comparisons joined by && and ||, and computes simple arithmetic
 * and string concatenation. Single comparisons and variable lookups are left to the nested
 * ExpressionEvaluator interface, which within this file hides the same-named class of the package.
 * evaluateExpression cuts the text into a left operand, an operator and a right operand, and on &&
 * or || evaluates the left part and the rest of the string by recursive calls. For arithmetic,
 * findArithmeticOperation locates the first top-level operator, resolveArithmeticOperand resolves
 * each side, and doArithmeticOperation computes the result.
 */
package com.dorvovik.survey;

import com.dorvovik.Console;
import com.dorvovik.Script;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Resolver for boolean expressions.<br>
 * <br>
 * Expressions may combine conditions with logical operators: ( && and || )<br>
 * The single conditions are evaluated by an {@link ExpressionEvaluator}.<br>
 * <br>
 * Conditions and variable names may be surrounded by parentheses. <br>
 * <br>
 * Also resolves arithmetic expressions and string concatenation.<br>
 * <br>
 * Change stuff only if you know what you are doing. ;-)<br>
 * <br>
 *
 */
public class ExpressionResolver {

	/**
	 * Decides every single comparison and supplies every variable value used by the arithmetic
	 * code.
	 */
	private ExpressionEvaluator expressionEvaluator;
	/**
	 * Only logDetails reads it; while false the trace messages are dropped.
	 */
	private boolean extensiveDebugOutput = false;
	
	/**
	 * Evaluates single conditions and resolves variables.
	 *
	 */
	public interface ExpressionEvaluator
	{
		public String resolveVariable(String variable);
		/**
		 * Gets the three parts of one comparison; operator and right side can be null, so a bare
		 * flag arrives as flag, null, null and !x as x, !, null.
		 */
		public boolean evaluateExpression(String leftExpression, String operator, String rightExpression, Map<String,Object> in_data);
	}

	public ExpressionResolver(ExpressionEvaluator evaluator)
	{
		this.expressionEvaluator = evaluator;
	}
	
	public void logDetails(String msg)
	{
		if(this.extensiveDebugOutput)
		{
			System.out.println(msg);
		}
	}
	
	/**
	 * For x>=5 the tokens are x, >= and 5, passed to the evaluator as one comparison; && or ||
	 * ends the scan early and the rest of the string is evaluated by a recursive call.
	 */
	public boolean evaluateExpression(String s, Map<String,Object> in_data)
    {
		this.logDetails("evaluateExpression " + s + " called");
        // Outer parentheses are dropped first so a wholly bracketed condition is not read as one
        // parenthesis token.
        s = unwrapSurroundingParentheses(s);
        StringBuffer sb = new StringBuffer();
        boolean f_new_token = false;

        String leftOp = null;
        String rightOp = null;
        String operator = null;
        boolean result;

        for (int i = 0; i < s.length();)
        {
            char next_ch;
            char c;
            f_new_token = false;

            c = s.charAt(i++);
            // The last character always ends a token; next_ch becomes a space, which is not an
            // operator character.
            if (i == s.length())
            {
                f_new_token = true;
                next_ch = ' ';
            }
            else
                next_ch = s.charAt(i);

            // A parenthesis at the start of a token takes everything up to its matching close as
            // one token, without the outer pair, so in (a==1 && b==2) && c the group is evaluated
            // again as a==1 && b==2 by the recursive call.
            if (c == '(' && sb.length() == 0)
            {
                ///////////////////////////////////
                // parse parenthesis ( statement )
                // to get left operand, operator
                //////////////////////////////////
                int open_brackets = 1;
                for (; i < s.length();)
                {
                    c = s.charAt(i++);
                    if (c == '(')
                        open_brackets++;

                    if (c == ')')
                    {
                        open_brackets--;

                        if (open_brackets == 0)
                            break;
                    }
                    sb.append(c);
                }

                if (i == s.length())
                    next_ch = ' ';
                f_new_token = true;
            }
            else if (c == '\'')
            {
                ///////////////////////////////////
                // parse string value
                //////////////////////////////////
                sb.append(c);
                // The token keeps both quotes and stops at the next quote, so operator characters
                // inside it are plain text.
                for (; i < s.length();)
                {
                    c = s.charAt(i++);
                    sb.append(c);
                    if (c == '\'')
                        break;
                }
                f_new_token = true;
            }
            else if (c == ' ')
            {
                // Leading spaces of a token are skipped but later ones are kept, so a b stays one
                // token until an operator character follows.
                if (sb.length() == 0)
                    continue;
                sb.append(c);
            }
            else
                sb.append(c);

            if (!f_new_token)
            {
                // A token ends where operator and non-operator characters meet: in a==1 the change
                // after a closes a, and the change after the second = closes ==.
                if (operatorChars.indexOf(c) == -1 && operatorChars.indexOf(next_ch) != -1)
                {
                    f_new_token = true;
                }
                else if (operatorChars.indexOf(c) != -1 && operatorChars.indexOf(next_ch) == -1)
                {
                    f_new_token = true;
                }
            }


            // yes! new token parsed
            // set left operand, operator or right operand
            // if next new expression 
            // recursive call evaluateExpression() to parse that expression
            if (f_new_token)
            {
                String token = sb.toString();
                token = token.trim();
                sb.setLength(0);
                // A leading ! is stored as the operator and the next token becomes the left
                // operand, so the token after that becomes rightOp.
                if (leftOp == null)
                {
                    if (token.equals(OPERATOR_NOT))
                        operator = token;
                    else
                    {
                        leftOp = token;
                        this.logDetails("Setting left operand: " + leftOp);
                    }
                }
                else if (operator == null)
                {
                    operator = token;
                    this.logDetails("Setting operator: " + operator);

                    // A combiner as the second token splits the text: the left operand and the
                    // whole rest of the string are evaluated on their own, so a||b&&c groups as
                    // a||(b&&c) and a&&b||c as a&&(b||c). Both sides are evaluated before
                    // combining, so neither is skipped.
                    if (this.isAndOrOperator(operator))
                    {
                        if (i == s.length())
                            rightOp = "";
                        else
                            rightOp = s.substring(i);

                        this.logDetails("leftOp = " + leftOp);
                        this.logDetails("rightOp = " + rightOp);
                        boolean left_result = evaluateExpression(leftOp, in_data);
                        boolean right_result = evaluateExpression(rightOp, in_data);

                        // A token such as a single & passes isAndOrOperator but matches neither
                        // combiner, so the condition gives false.
                        if (operator.equals(OPERATOR_COMBINE_AND))
                            result = left_result && right_result;
                        else if (operator.equals(OPERATOR_COMBINE_OR))
                            result = left_result || right_result;
                        else
                        {
                        	this.logDetails("Error in condition: Expected " + OPERATOR_COMBINE_AND + " or " + OPERATOR_COMBINE_OR + " operator.");
                            result = false;
                        }
                        return result;
                    }
                }
                else if (rightOp == null)
                {
                    rightOp = token;
                }
                else
                {
                    // A fourth token must be a combiner; anything else is only logged and the scan
                    // goes on, ignoring tokens until one is.
                    if (this.isAndOrOperator(token) == false)
                    {
                    	this.logDetails("Error in condition: Expected " + OPERATOR_COMBINE_AND + " or " + OPERATOR_COMBINE_OR + " operator.");
                    }
                    else
                    {
                        // The first comparison is rebuilt without spaces, so a == 1 && b == 2
                        // evaluates a==1 on the left and b == 2 on the right.
                        leftOp = leftOp + operator + rightOp;

                        if (i == s.length())
                            rightOp = "";
                        else
                            rightOp = s.substring(i);

                        this.logDetails("leftop = " + leftOp);
                        this.logDetails("rightop = " + rightOp);
                        boolean left_result = evaluateExpression(leftOp, in_data);
                        boolean right_result = evaluateExpression(rightOp, in_data);

                        this.logDetails("RESULT leftop = " + leftOp + "  result=" + left_result);
                        this.logDetails("RESULT rightop = " + rightOp + "  result=" + right_result);

                        if (token.equals(OPERATOR_COMBINE_AND))
                            result = left_result && right_result;
                        else if (token.equals(OPERATOR_COMBINE_OR))
                            result = left_result || right_result;
                        else
                        {
                        	this.logDetails("Error in condition: Expected " + OPERATOR_COMBINE_AND + " or " + OPERATOR_COMBINE_OR + " operator.");
                            result = false;
                        }
                        return result;
                    }
                }
            }
        }
        
        this.logDetails("Parsed expression leftOp={" + leftOp + "} operator={" + operator + "} rightOp={" + rightOp + "}");

        if ( this.isAndOrOperator( operator ))
        {
            boolean left_result = evaluateExpression(leftOp, in_data);
            boolean right_result = evaluateExpression(rightOp, in_data);
            if (operator.equals(OPERATOR_COMBINE_AND))
                return left_result && right_result;
            if (operator.equals(OPERATOR_COMBINE_OR))
                return left_result || right_result;
        }

        // evaluate expression leftOp operator rightOp
        return this.expressionEvaluator.evaluateExpression(leftOp, operator, rightOp, in_data);
    }
	
    /**
     * Removes 'surrounding' parenthesis
     * Eg. "(ans1==1)" becomes "ans1==1"
     */
    public static String unwrapSurroundingParentheses(String expr)
    {
        // Trims first, then removes one layer only if the first parenthesis closes at the last
        // character: (a)||(b) is returned unchanged because its first group closes at index 2.
        expr = expr.trim();
        if (expr.charAt(0) == '(' && expr.charAt(expr.length() - 1) == ')')
        {
            int open_brackets = 1;
            for (int i = 1; i < expr.length(); i++)
            {
                if (expr.charAt(i) == '(')
                    open_brackets++;
                if (expr.charAt(i) == ')')
                    open_brackets--;

                if (open_brackets == 0)
                {
                    if (i == expr.length() - 1)
                        expr = expr.substring(1, expr.length() - 1);

                    break;
                }
            }
        }
        return expr;
    }	
    
    public static final String OPERATOR_EQUALS = "==";
    public static final String OPERATOR_NOT = "!";
    public static final String OPERATOR_NOT_EQUAL = "!=";
    public static final String OPERATOR_LESS_THAN = "<";
    public static final String OPERATOR_LESS_THAN_OR_EQUALS = "<=";
    public static final String OPERATOR_GREATER_THAN = ">";
    public static final String OPERATOR_GREATER_THAN_OR_EQUALS = ">=";
    public static final String OPERATOR_COMBINE_AND = "&&";
    public static final String OPERATOR_COMBINE_OR = "||";

    public static final String operatorChars = "=!<>&|";

    public boolean isAndOrOperator(String op)
    {
        // Only the first character is checked, so a lone & or | counts as a combiner too.
        return (op != null && (op.startsWith(OPERATOR_COMBINE_AND.substring(0, 1)) || op
                .startsWith(OPERATOR_COMBINE_OR.substring(0, 1))));
    }
    
	/**
	 * Resolves the string value.
	 * <br><br>
	 * @return resolved string value.
	 */
	public String resolveValue( String value )
	{
		// Performs a single arithmetic step, unlike resolveArithmeticExpressions; null and empty
		// values come back unchanged.
		if ( value != null && value.length() != 0 )
		{
			value = resolveArithmeticExpression( value );
			Console.println("Resolved value to: "+value);
		}
		return ( value );
	}	
	
	/**
	 * Resolve any arithmithic expressions in the string.
	 * Eg 10 + 20 resolves to 30 
	 */
    public String resolveArithmeticExpressions( String value )
    {
		if ( value != null && value.length() != 0 )
		{
			String org_value;
			// Repeats single steps until one returns exactly its input.
			do
			{
				org_value = value;
				value = resolveArithmeticExpression( value );
				Console.println("Resolved arithmetic expression to: "+value);
			} while ( !value.equals( org_value ));
		}
		return( value );
    }

    /**
     * Resolve one arithmithic expressions in the string.
     * Eg 10 + 20 resolves to 30 
     */
	public String resolveArithmeticExpression( String value )
	{
	    if ( value != null && value.length() != 0 )
	    {
	        int operator_index = findArithmeticOperation( value );
	        
	        if ( operator_index != -1 )
	        {
	        	value = doArithmeticOperation( value, operator_index );
	        }
	        else if ( Character.isDigit( value.charAt( 0 )) == false )
			{
	        	// No operator and no leading digit: a quoted string stays as it is and other text
	        	// is looked up as a variable; text starting with a digit is returned untouched.
	        	value = String.valueOf( this.resolveArithmeticOperand( value ));
	        }
	    }
	    return( value );
	}

	/**
	 * Returns position/index of the first arithmetic operator outside quotes and parentheses
	 * @param value expression to search
	 * @return index/position of the operator, or -1 if there is none
	 */
	private int findArithmeticOperation( String value )
	{    
	    // Parentheses are counted only outside quotes, and only an operator at depth 0 outside
	    // quotes is returned.
	    int parenthesis_count = 0;
	    boolean in_quotes = false;
	    for ( int i = 0; i < value.length(); i++ )
	    {
	        char c = value.charAt( i );
				        
	        // Inside quotes a backslash skips the next character, so an escaped quote does not end
	        // the string; this applies only while at least two characters follow the backslash.
	        if ( in_quotes && c == '\\' && i < value.length() - 2 )
	        {
	        	i++;
	        }
	        else if ( isOperator( c ) == true && i != 0 )
	        {
	            // Index 0 is never returned, so in -5 + 2 the leading minus is skipped and the +
	            // at index 3 is found.
	            if ( parenthesis_count == 0 && in_quotes == false )
	            {
	                return ( i );
	            }
	        }
	        else if ( c == '\'' )
	        {
	            if ( in_quotes )
	            {
					in_quotes = false;
	            }
	            else
	            {
	                in_quotes = true;
	            }
	        }
	        else if ( c == '(' )
	        {
				if ( in_quotes == false )
				{
				    parenthesis_count++;
				}
	        }
	        else if ( c == ')' )
	        {
				if ( in_quotes == false )
				{
				    parenthesis_count--;
				}
	        }
	    }
		return( -1 );
	}

	public  boolean isOperator( char c )
	{
	    char[] operators = {'*', '/', '+', '-', '%'};
		for ( int i = 0; i < operators.length; i++ )
		{
		    if ( c == operators[i] )
		    {
		        return( true );
		    }
		}
		return( false );
	}

	public String doArithmeticOperation( String value, int operator_index )
	{
	    String s1, s2;

		if ( operator_index != -1 )
		{
		    // Only the first top-level operator splits the text, and each side is resolved as one
		    // operand.
		    s1 = resolveArithmeticOperand( value.substring( 0, operator_index ).trim());
		    s2 = resolveArithmeticOperand( value.substring( operator_index + 1, value.length()).trim());
		    char operator = value.charAt( operator_index );
		    
		    // Numeric arithmetic needs both resolved sides to start with a digit; otherwise only +
		    // is handled, as string joining.
		    if ( Character.isDigit( s1.charAt( 0 )) == true && Character.isDigit( s2.charAt( 0 )) == true )
		    {
		        boolean return_double = false;
		        // The result stays decimal if either side contains a point and is otherwise
		        // truncated to an integer: 7 / 2 gives 3 while 7.0 / 2 gives 3.5.
		        if ( isDouble( s1 ) == true || isDouble( s2 ) == true )
				{
		            return_double = true;
		        }
		        
		        double f1 = toDouble( s1 );
		        double f2 = toDouble( s2 );
		        double result = 0;
		        
		        if ( operator == '*' ) { result = f1 * f2; }
		        if ( operator == '/' ) { result = f1 / f2; }
		        if ( operator == '+' ) { result = f1 + f2; }
		        if ( operator == '-' ) { result = f1 - f2; }
		        if ( operator == '%' ) { result = f1 % f2; }
		        
				DecimalFormat df = new DecimalFormat("#.#########################################################");
		        // Infinity and NaN, e.g. from division by zero, always go through df because new
		        // BigDecimal throws on them.
		        if ( return_double == true || Double.isInfinite( result ) || Double.isNaN( result ))
				{
		            value = df.format( result );
		        }
		        else
				{
		            BigDecimal big_d = new BigDecimal( result );
		            value = big_d.toBigInteger().toString();
		        }
		    }
			else
			{
				Console.println("String concat "+s1 + " + "+ s2);
			    // string concatenation
			    if ( operator == '+' )
				{
					// The two values pass through Script.unquoteString, are joined and wrapped
					// again by Script.quoteString; any other operator on non-numeric values gives
					// 0.
					value = Script.quoteString( Script.unquoteString( s1 ) + Script.unquoteString( s2 ));
			    }
				else
				{
				    Console.println("Unknown arithmetic operation "+operator);
				    value = "0";
				}
			}
		}
		return( value );
	}
	
	/**
	 * Resolves an operand of an arithmetic expression.
	 * 
	 * @return "0" for an empty operand, numbers and quoted strings as they are,
	 *         anything else resolved as a variable.
	 */
	public String resolveArithmeticOperand( String op )
	{
	    // An empty side, as in 5 +, counts as 0; a value counts as a number only by its leading
	    // digit, so -3 is looked up as a variable.
	    return( op.length() == 0 ? "0" : ( Script.isQuoted( op ) == true ? op :  ( Character.isDigit( op.charAt( 0 )) == true ? op : expressionEvaluator.resolveVariable( op ) ) ) );
	}


	public boolean isDouble( String val )
	{
		return( val.length() > 0 && val.charAt( 0 ) != '\'' && val.indexOf( '.' ) != -1 );
	}

	public double toDouble( String val )
	{
		double d;
		
		try
		{
			// Unparseable text is logged and counted as 0 instead of failing the operation.
			d = Double.parseDouble( val );
		}
		catch ( Exception e )
		{
		    Console.println("Arithmetic error, could not parse as numerical value: "+val);
			d = 0;
		}
		return( d );
	}     
    
}

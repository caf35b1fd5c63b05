/*
 * Reformats an EditText's text against a mask after every edit and reports the typed part plus the
 * rest of the mask hint to a listener. The inner MaskFormatter parses the mask into one
 * MaskCharacter per position. '#' is a digit, '9' an optional digit, '?' a letter, 'A' a letter or
 * digit and 'a' an optional letter or digit. A backslash makes the next character literal, and
 * every other character is a literal. afterTextChanged runs the whole current text through a new
 * formatter, writes the result back and keeps it in _maskedResult, which isValidString and the
 * hint update then read.
 */
package com.dalledor.apps.iform.core.activities.editors;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalledor.apps.iform.core.util.ZLog;

import java.util.ArrayList;

public class MaskFormattingTextWatcher implements TextWatcher
{
    private String _mask;	
    private String _validCharacters;
    private String _invalidCharacters;
    /**
     * Set while afterTextChanged rewrites the Editable, so the change event raised by that rewrite
     * is ignored instead of formatting a second time.
     */
    private Boolean isFormatting = false;	
    /**
     * Null until setMaskFormattingTextWatcherListener runs; hint updates are skipped while it is
     * null.
     */
    private MaskFormattingTextWatcherListener _textListener = null;
    /**
     * Last text written back by afterTextChanged, null before the first edit. Its length against
     * the new text tells deleting from typing, and it is the typed part sent with the hint.
     */
    private String _maskedResult;
    
    /**
     * With no valid or invalid lists, each non-literal position accepts whatever its own type test
     * allows.
     */
    public MaskFormattingTextWatcher(String mask)
    {
        // Note: all non mask formatted characters are literal characters automatically
        this(mask, null, null);
    }

    public MaskFormattingTextWatcher(String mask, String validCharacters, String invalidCharacters)
    {
        super();

        // Save parameters
        _mask = mask;

        _validCharacters = validCharacters;
        _invalidCharacters = invalidCharacters;
    }
    
    /**
     * The listener and the EditText it returns are both dereferenced, so neither may be null. Only
     * when the text class bits are present in the input type are completion, correction and
     * auto-capitalization cleared and suggestions turned off. The first hint, with nothing typed
     * yet, is sent at the end.
     */
    public void setMaskFormattingTextWatcherListener(MaskFormattingTextWatcherListener listener)
    {
        _textListener = listener;
        
        // Clear all special input types
        EditText editText = _textListener.getTextWatcherEditText(this);
        int currentInputType = editText.getInputType();
        
        if((currentInputType & android.text.InputType.TYPE_CLASS_TEXT) == android.text.InputType.TYPE_CLASS_TEXT)
        {
        	// Turn off autocomplete of any kind ...
        	currentInputType &= ~android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE;
        	currentInputType &= ~android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
        	currentInputType &= ~android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        	currentInputType &= ~android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        	currentInputType &= ~android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;

        	// Turn on special text mode
        	currentInputType |= android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

             // Assign new input type
            editText.setInputType(currentInputType);
        }

        updateDelegateHintMask();
    }
    
    /**
     * Valid when the last formatted text reaches the last required mask position. For mask "##-##"
     * the count is 5, so "12-3" (4 chars) fails and "12-34" passes; before any edit the length
     * counts as 0.
     */
    public boolean isValidString()
    {
        MaskFormatter formatter = new MaskFormatter(_mask);
    	int numMaskedCharacters = (_maskedResult == null) ? 0 : _maskedResult.length();
        return (numMaskedCharacters >= formatter.getRequiredCharacterCount());
    }
    
    /**
     * Per-position patterns joined with no anchors, e.g. mask "##-9" gives "[0-9][0-9][-][0-9]?".
     */
    public String getMaskRegexp()  
    {
    	MaskFormatter formatter = new MaskFormatter(_mask);
    	return formatter.getMaskRegExp();
    }
    
    /**
     * Formats the whole text from its start on every change, not just the inserted range.
     */
    public void afterTextChanged(Editable s)
    {
        // Prevent recursion
        if(isFormatting)
        {
        	return;
        }

        isFormatting = true;

        String mask = _mask;
        String unformattedValue = s.toString();
        
        int oldTextLength = ((_maskedResult == null) ? 0 : _maskedResult.length());
        int newTextLength = unformattedValue.length();
        // Text shorter than the last result counts as a deletion, and then trailing literals are
        // not re-added; otherwise deleting the "-" from "12-" would put it straight back.
        boolean isDeleting = (newTextLength < oldTextLength);
        
        ZLog.d("MaskFormattingTextWatcher", "unformatted value: " + unformattedValue + "maskResult: " + _maskedResult + " deleting: " + isDeleting);
        
        MaskFormatter formatter = new MaskFormatter(mask);
        formatter.setPlaceholderCharacter((char)1);
        formatter.setAppendLiterals(!isDeleting);
        formatter.setValidCharacters(_validCharacters);
        formatter.setInvalidCharacters(_invalidCharacters);
        // Formatting stops at the first character that fails its position and drops the rest:
        // "1a3" under "###" gives "1".
        String value = formatter.valueToString(unformattedValue);
        ZLog.d("MaskFormattingTextWatcher", "afterTextChanged formatted value = "+value);

        _maskedResult = value;
        // Replacing the Editable fires afterTextChanged again, which the isFormatting flag turns
        // into an early return.
        s.replace(0, s.length(), value);

        updateDelegateHintMask();

        isFormatting = false;
    }
    
    /**
     * Sends the typed text and the part of the hint it does not yet cover. Each mask position
     * emits at most one character, so the result is never longer than the hint and the substring
     * stays in range. For example, mask "##-##" with result "12-" sends "12-" and "##".
     */
    private void updateDelegateHintMask()
    {
        if(_textListener == null)
        {
        	return;
        }

        MaskFormatter formatter = new MaskFormatter(_mask);
   
    	// Update the view with the correct hint
        String hint = formatter.getHint();
        if(_maskedResult == null || _maskedResult.length() == 0)
        {
        	_textListener.updateHintMask(this, "", hint);       	
        }
        else
        {
        	_textListener.updateHintMask(this, _maskedResult, hint.substring(_maskedResult.length()));
        }
    }

    /**
     * Formatting is done only once the change is complete, so this and beforeTextChanged do
     * nothing.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
 
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
 
    }

    /**
     * Parses a mask into positions in setMask and builds formatted text, hints, patterns and the
     * required count from them. The position classes are inner, non-static classes, so each can
     * read this formatter's valid and invalid lists and its literal-append setting.
     */
    public class MaskFormatter 
    {
    	private String mMask;
        /**
         * One entry per mask position; empty until setMask runs.
         */
        private transient MaskCharacter[] mMaskChars = new MaskCharacter[0];
        /**
         * When true, literals are written even after the input runs out, so typing "12" under
         * "##-##" already shows "12-".
         */
        private boolean mAppendLiterals = true;
        private char mPlaceholder = ' ';
        private String mPlaceholderString;

        /**
         * Optional allow list and deny list, checked only for non-literal positions; null means no
         * restriction.
         */
        private String mValidCharacters;
        private String mInvalidCharacters;
        
     	public String getMask() {
			return mMask;
		}

		public void setMask(String mask) {
			this.mMask = mask;
            updateInternalMask();

		}

		public String getValidCharacters() {
			return mValidCharacters;
		}

		public void setValidCharacters(String validCharacters) {
			this.mValidCharacters = validCharacters;
		}

		public String getInvalidCharacters() {
			return mInvalidCharacters;
		}

		public void setInvalidCharacters(String invalidCharacters) {
			this.mInvalidCharacters = invalidCharacters;
		}

		public String getPlaceholder() {
			return mPlaceholderString;
		}

		public char getPlaceholderCharacter() {
			return mPlaceholder;
		}

		public void setPlaceholderCharacter(char placeholder) {
			this.mPlaceholder = placeholder;
		}

		public boolean getAppendLiterals() {
			return mAppendLiterals;
		}

		public void setAppendLiterals(boolean appendLiteral) {
			this.mAppendLiterals = appendLiteral;
		}

		/**
		 * Counts up to and including the last non-optional position, and literals count as
		 * required. "###-99" gives 4, "##9" gives 2 and an empty mask gives 0.
		 */
		public int getRequiredCharacterCount()
        {
            int characterCount = 0;
            for (int counter = mMaskChars.length - 1; counter >= 0; counter--)
            {
                if (!mMaskChars[counter].isOptional())
                {
                    characterCount = counter + 1;
                    break;
                }
            }
            
            return characterCount;
        }
         
        public String getMaskRegExp()
        {
        	String maskRegExp = "";
        	
        	for (int index = 0; index < mMaskChars.length; index++)
        	{
        		maskRegExp += mMaskChars[index].getRegExp();
        	}
        	
        	return maskRegExp;
        }
        
        /**
         * One symbol per position, either the mask's code letter or the literal itself, so a
         * backslash-escaped '#' shows as '#' and the hint has exactly one character per position.
         */
        public String getHint()
        {
        	String hintString = "";
        	
        	for (int index = 0; index < mMaskChars.length; index++)
        	{
        		MaskCharacter maskCharacter = mMaskChars[index];
        		
        		hintString += maskCharacter.getHint();
        	}

        	return hintString;
        }

        /**
         * Creates a MaskFormatter with no mask.
         */
        public MaskFormatter()
        {
            super();
        }

        public MaskFormatter(String mask)
        {
            this();

            setMask(mask);
        }

        /**
         * A null value formats as empty text. The one-element counter array is shared by all
         * positions so each can move the read index in the input forward.
         */
        public String valueToString(Object value) 
        {
        	String stringValue = (value == null) ? "" : value.toString();
        
	        StringBuffer buffer = new StringBuffer();
	        String placeholder = getPlaceholder();
	        int[] counter = {0};
	        MaskCharacter[] maskChars = mMaskChars;
	        append(buffer, stringValue, counter, placeholder, maskChars);
	        
	        return buffer.toString();
        }

        /**
         * A null mask leaves no positions, and a backslash at the very end of the mask adds
         * nothing.
         */
        private void updateInternalMask()
        {
            ArrayList<MaskCharacter> fixed = new ArrayList<MaskCharacter>();

            String mask = getMask();
            if (mask != null)
            {
                for (int counter = 0, maxCounter = mask.length(); counter < maxCounter; counter++)
                {
                    char maskChar = mask.charAt(counter);

                    switch (maskChar) 
                    {
                    	case '#':
	                	{
	                		fixed.add(new DigitMaskCharacter());
	                		break;
	                	}
	                    case '9':
	                    {
	                    	fixed.add(new OptionalDigitMaskCharacter());
	                    	break;
	                    }
	                    case 'a':
	                    {
	                        fixed.add(new OptionalAlphaNumericCharacter());
	                        break;
	                    }
	                    case '?':
	                    {
	                        fixed.add(new CharCharacter());
	                        break;
	                    }
	                    case 'A':
	                    {
	                        fixed.add(new AlphaNumericCharacter());
	                        break;
	                    }
	                    case '\\':
	                    {
	                        if (++counter < maxCounter) 
	                        {
	                            maskChar = mask.charAt(counter);
	                            fixed.add(new LiteralCharacter(maskChar));
	                        }
	                        break;
	                    }
	                    default:
	                    {
	                        fixed.add(new LiteralCharacter(maskChar));
	                        break;
	                    }
                    }
                }
            }

            // Populate MaskFormatter with the characters to use in format
            if (fixed.size() == 0) 
            {
                mMaskChars = new MaskCharacter[0];
            }
            else 
            {
                mMaskChars = new MaskCharacter[fixed.size()];
                fixed.toArray(mMaskChars);
            }
        }
        
        /**
         * Stops at the first position whose append returns false, so no later position, literals
         * included, is written.
         */
        private void append(StringBuffer buf, String value,
                int[] counter, String placeholder,
                MaskCharacter[] maskChars) 
        {
            for (int maskCounter = 0, maxCounter = maskChars.length;
                 maskCounter < maxCounter; maskCounter++)
            {
                if (!maskChars[maskCounter].append(buf, value, counter,
                                                   placeholder))
                {
                    return;
                }
            }
        }
       
        // Base class for characters that make up the mask
        private abstract class MaskCharacter
        {
            /**
             * Non-literals return the input unchanged; LiteralCharacter overrides this to return
             * its own character whatever it is given.
             */
            public char getChar(char ch)
            {
                return ch;
            }

            public boolean isLiteral() 
            {
                return false;
            }

            public boolean isOptional()
            {
                return false;
            }

            /**
             * Every position runs this check; digit, letter and alphanumeric positions call it after
             * their own test. For literals, getChar ignores its argument, so only the literal
             * character itself matches.
             */
            public boolean isValidCharacter(char testChar)
            {
            	if(isLiteral())
            	{
            		char literalChar = getChar(testChar);
            		return (literalChar == testChar);
            	}
               	char maskedChar = getChar(testChar);
               	String validCharacters = getValidCharacters();
            	if (validCharacters != null && validCharacters.indexOf(maskedChar) == -1)
            		return false;
            	String invalidCharacters = getInvalidCharacters();
	            if (invalidCharacters != null && invalidCharacters.indexOf(maskedChar) != -1)
	            	return false;
            	
            	return true;
            }

            /**
             * Writes at most one character for this position and moves counter[0] on only when an
             * input character is used. Literals always write themselves and use the input
             * character only if it equals the literal. So "1234" under "##-##" gives "12-34", and
             * typed "12-34" gives the same because its "-" is used. A non-literal with no input
             * left returns false and ends formatting, as does a literal when input is gone and
             * literal appending is off.
             */
            public boolean append(StringBuffer buffer, String value,
              int[] counter, String placeholder)
            {
                boolean charIsValid = (counter[0] < value.length());
                // With no input left ch is 0, which only a literal can use, because its getChar
                // ignores the argument.
                char ch = (charIsValid) ? value.charAt(counter[0]) : 0;

                if (charIsValid || (getAppendLiterals()
                                  && isLiteral()))
                {
                    if (isLiteral()) 
                    {
                        buffer.append(getChar(ch));
                        if (charIsValid && ch == getChar(ch)) 
                        {
                            counter[0]++;
                        }
                    }
                    else 
                    {                   
                        if (counter[0] >= value.length()) 
                        {
                        	char symbol = (placeholder != null && counter[0] < placeholder.length()) ? placeholder.charAt(counter[0]) : getPlaceholderCharacter();
                            buffer.append(symbol);
                            counter[0]++;
                        }
                        else if (isValidCharacter(ch))
                        {
                            buffer.append(getChar(ch));
                            counter[0]++;
                        }
                        else 
                        {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

            public abstract String getRegExp();
            public abstract char getHint();
        }

        // Mask character that matches one number
        private class DigitMaskCharacter extends MaskCharacter
        {
            private DigitMaskCharacter()
            {
                super();
            }

            /**
             * Narrows the base check to digits, so the valid and invalid character lists are still
             * consulted here.
             */
            public boolean isValidCharacter(char ch)
            {
                return Character.isDigit(ch) && super.isValidCharacter(ch);
            }

            public String getRegExp()
            {
                return "[0-9]";
            }
            
            public char getHint()
            {
            	return '#';
            }
        }

        // Mask character that optionally matches one number
        private class OptionalDigitMaskCharacter extends DigitMaskCharacter
        {
            private OptionalDigitMaskCharacter()
            {
                super();
            }

            public String getRegExp()
            {
            	return super.getRegExp() + "?";
            }

            public char getHint()
            {
            	return '9';
            }
         
            /**
             * Optional positions do not count toward getRequiredCharacterCount, yet append still
             * stops at them once input runs out.
             */
            public boolean isOptional()
            {
                return true;
            }
        }

        // Mask character that matches one alphanumeric character
        private class AlphaNumericCharacter extends MaskCharacter
        {
            private AlphaNumericCharacter()
            {
                super();
            }

            public boolean isValidCharacter(char ch)
            {
                return Character.isLetterOrDigit(ch) && super.isValidCharacter(ch);
            }

            public String getRegExp()
            {
                return "[a-zA-Z0-9]";
            }
            
            public char getHint()
            {
            	return 'A';
            }
        }

        // Mask character that optionally matches one alphanumeric character
        private class OptionalAlphaNumericCharacter extends AlphaNumericCharacter
        {
            private OptionalAlphaNumericCharacter()
            {
                super();
            }

            public String getRegExp()
            {
               	return super.getRegExp() + "?";
            }
            
            public char getHint()
            {
            	return 'a';
            }

            public boolean isOptional()
            {
                return true;
            }
        }

        // Mask character that matches one letter
        private class CharCharacter extends MaskCharacter
        {
            private CharCharacter()
            {
                super();
            }

            public boolean isValidCharacter(char ch)
            {
                return Character.isLetter(ch) && super.isValidCharacter(ch);
            }

            public String getRegExp()
            {
                return "[a-zA-Z]";
            }
            
            public char getHint()
            {
            	return '?';
            }
        }

        // Mask character that matches the literal passed into the constructor
        private class LiteralCharacter extends MaskCharacter 
        {
            private char mLiteralCharacter;

            public LiteralCharacter(char ch)
            {
                super();
                mLiteralCharacter = ch;
            }

            public char getChar(char ignored)
            {
                return mLiteralCharacter;
            }
            
            public String getRegExp()
            {
            	// Inside a character class, '[', ']', '^' and backslash are escaped and every
            	// other literal goes in as it is, e.g. '.' gives "[.]".
            	boolean hasSpecialCaseChar = (mLiteralCharacter == '[' || mLiteralCharacter == ']' || mLiteralCharacter == '^' || mLiteralCharacter == '\\');
            	return "[" + ((hasSpecialCaseChar) ? ("\\" + mLiteralCharacter) : mLiteralCharacter) + "]";
            }

            public char getHint()
            {
            	return mLiteralCharacter;
            }

            public boolean isLiteral()
            {
                return true;
            }
        }
    }
}

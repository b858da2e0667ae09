/*
 * Formats a phone field as the user types, into "+C NNN NNN NN NN": one leading digit as the
 * country code, then up to ten national digits grouped 3, 3, 2 and 2. beforeTextChanged classifies
 * each edit (removing a space or hyphen, removing another character, or inserting) and predicts
 * where the cursor should end. afterTextChanged then rebuilds the whole text from its digits and
 * corrects and applies that cursor. The two callbacks share state through the fields, so each
 * afterTextChanged relies on what the beforeTextChanged of the same edit recorded.
 */
package ru.ixdatix.tlum.utils;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public class PhoneNumberTextWatcher implements TextWatcher {

    /**
     * Edit details recorded in beforeTextChanged and read in afterTextChanged. cursorIndexAfter is
     * the target cursor index, which formatting shifts to account for inserted spaces.
     */
    private boolean addedChar;
    private int hyphenSpaceStart;
    private int addedCharPosition;
    private int cursorIndexAfter;
    private boolean deletingHyphenSpace;
    private boolean deletingBackward;
    /**
     * True while afterTextChanged rewrites the text, so the callbacks fired by its own delete,
     * replace and insert calls do nothing.
     */
    private boolean isFormatting;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!isFormatting) {
            //region Selection values
            int selectionStart = Selection.getSelectionStart(s);
            int selectionEnd = Selection.getSelectionEnd(s);
            //endregion

            if (s.length() > 1 &&               //Если больше 1 символа
                    count == 1 &&               //удаление 1 символа
                    after == 0 &&               //новый размер текста на позицие старта дилита
                    (s.charAt(start) == '-' || s.charAt(start) == ' ') &&
                    selectionStart == selectionEnd) {
                //Удаление с конца -- (123) 456-|789 -> (123) 456|-789 -> (123) 456|789
                //Удаление с начала -- (123) 456|-789 -> (123) 456-|789 -> (123) 456|789
                deletingHyphenSpace = true;
                // A single-character deletion of a space or hyphen with no selection. Formatting
                // would simply put the separator back, so afterTextChanged also removes a
                // neighbouring character.
                hyphenSpaceStart = start;
                // A cursor just after the separator means backspace: the character before it is
                // removed too, so the cursor ends two places left. Otherwise it was a forward
                // delete and the cursor stays where it was.
                if (selectionStart == start + 1) {        //Удаление с конца -- (123) 456-|789 -> (123) 456|-789 -> (123) 456|789
                    deletingBackward = true;
                    cursorIndexAfter = selectionStart - 2;
                } else {                                //Удаление с начала -- (123) 456|-789 -> (123) 456-|789 -> (123) 456|789
                    deletingBackward = false;
                    cursorIndexAfter = selectionStart;
                }
            } else {
                deletingHyphenSpace = false;
            }

            // Reset on every edit, so the digit filter and cursor shifts in afterTextChanged run
            // only for an insertion made with no selection.
            addedChar = false;
            // With a non-empty selection neither branch runs, and cursorIndexAfter keeps the value
            // from the previous edit.
            if (s.length() > 1 &&   //Если больше 1 символа
                    count == 1 &&       //удаление 1 символа
                    after == 0 &&       //новый размер текста на позицие старта дилита
                    s.charAt(start) != '-' &&
                    s.charAt(start) != ' ' &&
                    selectionStart == selectionEnd) {
                //Удаление -- (123) 456|-789 -> (123) 45|-789 -> (123) 45|789
                cursorIndexAfter = selectionStart - 1;
            } else if (s.length() > 1 && after >= 1 && selectionStart == selectionEnd) {
                //Добавление -- (123) 456|-789 -> (123) 45<добавленный символ>6|-789
                cursorIndexAfter = selectionStart + after;
                addedChar = true;
                addedCharPosition = start;
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isFormatting) {
            String countryCallingCode = "";
            Editable nationalNumber = Editable.Factory.getInstance().newEditable("");
            // Set before any change to s, because each delete, replace and insert below fires this
            // watcher again.
            isFormatting = true;

            // The separator is already gone from s here, so hyphenSpaceStart now points at the
            // character that followed it. Backward deletion removes the character before that
            // index, and forward deletion removes the one now at it. A separator at index 0
            // triggers no extra removal.
            if (deletingHyphenSpace && hyphenSpaceStart > 0) {
                if (deletingBackward) {
                    if (hyphenSpaceStart - 1 < s.length()) {
                        s.delete(hyphenSpaceStart - 1, hyphenSpaceStart);
                    }
                } else {
                    if (hyphenSpaceStart < s.length()) {
                        s.delete(hyphenSpaceStart, hyphenSpaceStart + 1);
                    }
                }
            }
            // Strips the plus and spaces. Hyphens and other characters are removed only when this
            // edit was an insertion.
            String phoneString = s.toString();
            phoneString = phoneString.trim();
            phoneString = phoneString.replace("+", "");
            phoneString = phoneString.replace(" ", "");
            //region При добавлении символа
            if (addedChar) {
                int oldLength = phoneString.length();
                phoneString = phoneString.replaceAll("[^0-9]", ""); //удаляем введенные неправильные символы

                int lengthAfter = phoneString.length();
                // If the inserted character was not a digit it has now vanished, so the cursor
                // returns to where the insertion began.
                if (lengthAfter < oldLength) {
                    cursorIndexAfter = addedCharPosition;
                }
            }
            //endregion
            if (phoneString.length() >= 1) {
                // The first digit is the country code, and the remaining digits form the national
                // part.
                countryCallingCode = phoneString.substring(0, 1);
                if (phoneString.length() > 1) {
                    nationalNumber.append(phoneString.substring(1));
                }
            }

            // Spaces go in at indexes 3, 7 and 10 of the national part, each index counting the
            // spaces already added. Anything past 13 characters (ten digits plus three spaces) is
            // cut off. Digits 71234567890 give the national part 123 456 78 90 and the full text
            // +7 123 456 78 90.
            if (nationalNumber.length() > 3) {
                nationalNumber.insert(3, " ");
                if (addedChar) {
                    // Offsets refer to the final text, where the plus sign and country code take
                    // countryCallingCode.length() + 1 characters. Typing the fourth national digit
                    // into "+7 123" predicts cursor 7, but the new space pushes that digit to
                    // index 7, so the cursor moves to 8.
                    if (cursorIndexAfter == (countryCallingCode.length() + 1) + 5) { //+1 - знак +
                        cursorIndexAfter = cursorIndexAfter + 1;
                    }
                }
                if (nationalNumber.length() > 7) {
                    nationalNumber.insert(7, " ");
                    if (addedChar) {
                        if (cursorIndexAfter == (countryCallingCode.length() + 1) + 9) {
                            cursorIndexAfter = cursorIndexAfter + 1;
                        }
                    }
                    if (nationalNumber.length() > 10) {
                        nationalNumber.insert(10, " ");
                        if (addedChar) {
                            if (cursorIndexAfter == (countryCallingCode.length() + 1) + 12) {
                                cursorIndexAfter = cursorIndexAfter + 1;
                            }
                        }
                        if (nationalNumber.length() > 13) {
                            nationalNumber.replace(0, nationalNumber.length(),
                                    nationalNumber.toString().subSequence(0, 13));
                        }
                    }
                }
            }
            // The space after the country code shifts the first national digit as well. Typing it
            // after "+7" predicts cursor 3, which moves to 4 to sit past the digit in "+7 8".
            if (nationalNumber.length() > 0) {
                phoneString = countryCallingCode + " " + nationalNumber.toString();
                if (addedChar) {
                    if (cursorIndexAfter == (countryCallingCode.length() + 1) + 1) {
                        cursorIndexAfter = cursorIndexAfter + 1;
                    }
                }
            } else {
                phoneString = countryCallingCode;
            }

            // With no digits left, the text is not rewritten at all.
            if (phoneString.length() > 0) {
                s.replace(0, s.length(), phoneString);
                s.insert(0, "+");
            }

            // The cursor is clamped. For "+7" it goes to the end; an index of 1 or less puts it
            // just after the plus; an index past the end puts it at the end.
            if (s.length() == 2) {
                Selection.setSelection(s, 2);
            } else if (s.length() > 2) {
                if (cursorIndexAfter > 1) {
                    if (cursorIndexAfter >= s.length()) {
                        Selection.setSelection(s, s.length());
                    } else {
                        Selection.setSelection(s, cursorIndexAfter);
                    }
                } else {
                    Selection.setSelection(s, 1);
                }
            }

            isFormatting = false;
        }
    }
}

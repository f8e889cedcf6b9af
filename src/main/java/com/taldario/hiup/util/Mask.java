package com.taldario.hiup.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask for an EditText: "#" takes one digit, any other mask character is written as is.
 * Whatever is typed is reduced to its digits and laid into the mask, so "11987654321" under
 * "(##)#####-####" reads "(11)98765-4321". A mask character is written only once a digit follows
 * it, so erasing a digit also drops the separator before it; digits past the mask are dropped.
 */
public abstract class Mask {

    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) {
                    return;
                }
                String numeros = util.getOnlyNumbers(s.toString());
                StringBuilder mascarado = new StringBuilder();
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (i >= numeros.length()) {
                        break;
                    }
                    if (m == '#') {
                        mascarado.append(numeros.charAt(i++));
                    } else {
                        mascarado.append(m);
                    }
                }
                if (!mascarado.toString().equals(s.toString())) {
                    isUpdating = true;
                    ediTxt.setText(mascarado.toString());
                    ediTxt.setSelection(mascarado.length());
                    isUpdating = false;
                }
            }
        };
    }
}

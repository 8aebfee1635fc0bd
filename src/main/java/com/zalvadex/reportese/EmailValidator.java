/*
 * Accepts an address with a dotted local part, '@', a domain and a last label of two or more
 * letters; null fails.
 */
package com.zalvadex.reportese;

import java.util.regex.Pattern;

public class EmailValidator {
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9_+-]+(\\.[A-Za-z0-9_+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public boolean validate(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}

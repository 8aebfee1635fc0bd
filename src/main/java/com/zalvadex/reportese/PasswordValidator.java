package com.zalvadex.reportese;

import java.util.regex.Pattern;

// An acceptable password: 6 to 20 characters, no spaces
public class PasswordValidator {
    private static final Pattern PASSWORD = Pattern.compile("^\\S{6,20}$");

    public boolean validate(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}

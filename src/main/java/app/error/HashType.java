/*
 * Names the supported hash algorithms and maps text names onto them.
 */
package app.error;

import android.text.TextUtils;

import java.util.Locale;

public enum HashType
{
    MD5, SHA1, SHA2, SHA3, SHA256, SHA384, SHA512, BCRYPT, NONE;

    /**
     * Returns a new array on each call, in declaration order.
     */
    public static HashType[] allTypes()
    {
        return (new HashType[] {
            MD5, SHA1, SHA2, SHA3, SHA256, SHA384, SHA512, BCRYPT, NONE
        });
    }

    /**
     * Trims the name and upper-cases it with Locale.US, so " sha256 " gives SHA256, while null or
     * blank text gives NONE. Any other text, including "NONE" itself, throws
     * UnsupportedOperationException.
     */
    public static HashType fromName(String name)
    {
        if (!TextUtils.isEmpty(name))
            name = name.trim();
        if (TextUtils.isEmpty(name))
            return NONE;
        String upperName = name.toUpperCase(Locale.US);
        switch (upperName)
        {
        case "MD5":
            return MD5;

        case "SHA1":
            return SHA1;

        case "SHA2":
            return SHA2;

        case "SHA3":
            return SHA3;

        case "SHA256":
            return SHA256;

        case "SHA384":
            return SHA384;

        case "SHA512":
            return SHA512;

        case "BCRYPT":
            return BCRYPT;

        default:
            throw new UnsupportedOperationException((new StringBuilder()).append("Unknown hash type ").append(upperName).toString());
        }
    }

}

package app.settings2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LocaleMapper {
    /**
     * Keys and values are uppercase and hyphen-separated; lookups normalise input to this form
     * first. Several regional keys share one supported value.
     */
    public static final Map<String, String> localeMap = new HashMap<String, String>();

    static {
        localeMap.put("ZH-CN", "ZH-CN");    // Simplified Chinese
        localeMap.put("ZH-SG", "ZH-CN");    // Simplified Chinese
        localeMap.put("ZH-HK", "ZH-TW");    // Traditional Chinese
        localeMap.put("ZH-MO", "ZH-TW");    // Traditional Chinese
        localeMap.put("ZH-TW", "ZH-TW");    // Traditional Chinese
        localeMap.put("DA-DK", "DA-DK");    // Denmark Danish
        localeMap.put("NL-NL", "NL-NL");    // Netherlands Dutch
        localeMap.put("NL-BE", "NL-NL");    // Netherlands Dutch
        localeMap.put("EN-AU", "EN-US");    // USA English
        localeMap.put("EN-BZ", "EN-US");    // USA English
        localeMap.put("EN-CA", "EN-US");    // USA English
        localeMap.put("EN-CB", "EN-US");    // USA English
        localeMap.put("EN-IE", "EN-US");    // USA English
        localeMap.put("EN-JM", "EN-US");    // USA English
        localeMap.put("EN-NZ", "EN-US");    // USA English
        localeMap.put("EN-PH", "EN-US");    // USA English
        localeMap.put("EN-ZA", "EN-US");    // USA English
        localeMap.put("EN-TT", "EN-US");    // USA English
        localeMap.put("EN-GB", "EN-US");    // USA English
        localeMap.put("EN-US", "EN-US");    // USA English
        localeMap.put("EN-ZW", "EN-US");    // USA English
        localeMap.put("FR-FR", "FR-FR");    // France
        localeMap.put("FR-BE", "FR-FR");    // France
        localeMap.put("FR-LU", "FR-FR");    // France
        localeMap.put("FR-CH", "FR-FR");    // France
        localeMap.put("FR-MC", "FR-FR");    // France
        localeMap.put("FR-CA", "FR-CA");    // French-Canada
        localeMap.put("DE-DE", "DE-DE");    // Germany
        localeMap.put("DE-AT", "DE-DE");    // Germany
        localeMap.put("DE-LI", "DE-DE");    // Germany
        localeMap.put("DE-LU", "DE-DE");    // Germany
        localeMap.put("DE-CH", "DE-DE");    // Germany
        localeMap.put("IT-IT", "IT-IT");    // Italy
        localeMap.put("IT-CH", "IT-IT");    // Italy
        localeMap.put("JA-JP", "JA-JP");    // Japan
        localeMap.put("KO-KR", "KO-KR");    // Korea
        localeMap.put("NB-NO", "NB-NO");    // Norway
        localeMap.put("NN-NO", "NB-NO");    // Norway
        localeMap.put("PL-PL", "PL-PL");    // Poland
        localeMap.put("PT-PT", "PT-PT");    // Portugal
        localeMap.put("PT-BR", "PT-BR");    // Portuguese-BR
        localeMap.put("RU-RU", "RU-RU");    // Russia
        localeMap.put("RU-MO", "RU-RU");    // Russia
        localeMap.put("ES-ES", "ES-ES");    // Spain
        localeMap.put("ES-AR", "ES-ES");    // Spain
        localeMap.put("ES-BO", "ES-ES");    // Spain
        localeMap.put("ES-CL", "ES-ES");    // Spain
        localeMap.put("ES-CO", "ES-ES");    // Spain
        localeMap.put("ES-CR", "ES-ES");    // Spain
        localeMap.put("ES-DO", "ES-ES");    // Spain
        localeMap.put("ES-EC", "ES-ES");    // Spain
        localeMap.put("ES-GT", "ES-ES");    // Spain
        localeMap.put("ES-HN", "ES-ES");    // Spain
        localeMap.put("ES-MX", "ES-ES");    // Spain
        localeMap.put("ES-NI", "ES-ES");    // Spain
        localeMap.put("ES-PA", "ES-ES");    // Spain
        localeMap.put("ES-PE", "ES-ES");    // Spain
        localeMap.put("ES-PR", "ES-ES");    // Spain
        localeMap.put("ES-PY", "ES-ES");    // Spain
        localeMap.put("ES-SV", "ES-ES");    // Spain
        localeMap.put("ES-UY", "ES-ES");    // Spain
        localeMap.put("ES-VE", "ES-ES");    // Spain
        localeMap.put("SV-SE", "SV-SE");    // Sweden
        localeMap.put("SV-FI", "SV-SE");    // Sweden
        localeMap.put("TR-TR", "TR-TR");    // Turkey
    }

    /**
     * Maps a device locale to a supported one, e.g. "en_GB" gives "EN-GB" and then "EN-US", and
     * "zh_HK" gives "ZH-TW". Unknown tags, the empty string and bare languages such as "fr" all
     * fall back to "EN-US". Null input passes through stripLocaleSuffix unchanged and then fails
     * on toUpperCase.
     */
    public static String mapToSupportedLocale(String phoneLocale) {
        phoneLocale = stripLocaleSuffix(phoneLocale);

        String supportedLocale = localeMap.get(phoneLocale.toUpperCase().replaceAll("_", "-"));

        return (supportedLocale == null) ? "EN-US" : supportedLocale;
    }

    /**
     * Cuts from the first "_#" onward, so a script-tagged string like "zh_CN_#Hans" becomes
     * "zh_CN". Null or empty input is returned as is.
     */
    public static String stripLocaleSuffix(String locale) {
        if (TextUtils.isEmpty(locale))
            return locale;

        final int lp = locale.indexOf("_#");
        // A match at index 0 would leave nothing, so such a string is returned whole.
        if (lp > 0) {
            return locale.substring(0, lp);
        }
        return locale;
    }
}

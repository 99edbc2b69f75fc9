package rs.rensania.opensdc.rest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

import rs.rensania.opensdc.exception.LocaleNotSupportedException;
import rs.rensania.opensdc.service.MessageService;
import rs.rensania.opensdc.util.LocaleParser;

/**
 * Resolves each request's locale from Accept-Language and binds it to the handling thread. It
 * either continues the chain or throws LocaleNotSupportedException.
 */
public class LanguageInterceptor extends HandlerInterceptorAdapter {

    /**
     * Thread-bound {@link Locale} object that consists of current request's language and country.
     */
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<>();

    /**
     * Default SDC locale.
     */
    private static final Locale DEFAULT_LOCALE = new Locale("sr", "RS", "Cyrl");

    /**
     * Used to check supported languages.
     */
    private MessageService messageService;

    /**
     * Transforms {@link Locale} object to HTTP-language codes and vice-versa.
     */
    private LocaleParser localeParser;

    public LanguageInterceptor(MessageService messageService, LocaleParser localeParser) {
        this.messageService = messageService;
        this.localeParser = localeParser;
    }

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // If the request is preflight (option-request), accept it but set no locale.
        if ("OPTIONS".equals(request.getMethod().toUpperCase())) {
            // No locale is stored here, so getLocale() falls back to the default for this request.
            return true;
        }

        // Get all the possible languages.
        String langList = request.getHeader("Accept-Language");

        // If header is not sent, set the default SDC locale.
        if (langList == null) {
            // Make sure that default locale is a supported language (throw LocaleNotSupportedException otherwise).
            if (messageService.getSupportedLanguages().contains(localeParser.localeToTag(DEFAULT_LOCALE))) {
                LOCALE.set(DEFAULT_LOCALE);
            } else {
                // There is no header to report, so the exception carries null.
                throw new LocaleNotSupportedException(null);
            }
        } else {
            // Take the first requested language that is supported.
            List<String> supportedLanguages = messageService.getSupportedLanguages();
            // Entries are split only on ";" and must equal a supported tag exactly. For "en;sr",
            // "en" is taken if supported, otherwise "sr". The header order decides, not quality
            // values.
            Locale locale = Arrays.asList(langList.split(";"))
                .stream()
                .filter(lang -> supportedLanguages.contains(lang))
                .findFirst()
                .map(localeParser::tagToLocale)
                .orElseThrow(() -> new LocaleNotSupportedException(langList));
            LOCALE.set(locale);
        }
        return true;
    }

    /**
     * Returns the locale of the current request.
     *
     * @return currently set locale, or the default locale if none is set.
     */
    public static Locale getLocale() {
        Locale locale = LOCALE.get();
        // Threads without a stored locale, such as those serving preflight requests, get the
        // default locale.
        return locale == null ? DEFAULT_LOCALE : locale;
    }
}

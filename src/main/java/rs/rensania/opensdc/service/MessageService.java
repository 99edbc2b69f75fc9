package rs.rensania.opensdc.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.stereotype.Service;

import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.util.LocaleParser;

@Service
public class MessageService {
	
	private ReloadableResourceBundleMessageSource messageSource;
	
	//<--------------------- Variables------------------------------------->
	/**
	 * List of supported languages
	 */
	
	private List<String> supportedLanguages;
	
	//<--------------------- Objects------------------------------------->
	/* ======================
	   Locale Parser Service
	   ======================
	*/
	private LocaleParser localeParser;
	
	//<--------------------- Constructors------------------------------------->
	@Autowired
	public MessageService(LocaleParser localeParser) {
		this.localeParser = localeParser;
	}

	//<--------------------- Methods------------------------------------->
	
	public String get(String code, Object[] args, String defaultValue) {
		// The locale comes from LanguageInterceptor on every call. defaultValue is returned when
		// the code is missing.
		return getMessageSource().getMessage(code, args, defaultValue, LanguageInterceptor.getLocale());
	}
	
	public String get(String code) {
		// The empty default makes a missing code return "" instead of throwing.
		return get(code, null, "");
	}

	/**
	 * Returns all the languages that the application supports.
	 * Basically this method grabs every language pack from the file system and if the languages
	 * that it can find are translation files that are applicable, then it will treat those languages
	 * as supported.
	 */
	public List<String> getSupportedLanguages() {
		// The list is built once and cached, so language files added later are not seen. If the
		// directory is missing, the empty list is cached too.
		if(supportedLanguages != null)
			return supportedLanguages;
		
		File file = new File(ConfigService.MESSAGES_LOCATION);
		
		//Instantiate variable.
		supportedLanguages = new ArrayList<String>();
		
		
		//Check if the messages directory exists
		if(!file.exists() || !file.isDirectory())
			return supportedLanguages;
		
		//<------------------------ Iterate files and find their language tags
		
		//<------------ Create needed objects
		File[] files = file.listFiles();
		
		//So basically the idea is that we have a file called messages_{languageTag}.properties in the messages directory.
		//With that we need to extract {languageTag} from the file name, that's what we are parsing the file name for.
		
		for(int i = 0; i < files.length; i++) {			
			//Check if file
			if(!files[i].getName().endsWith(".properties"))
				continue;
			
			//Get name:
			supportedLanguages.add(localeParser.fileNameToTag(files[i].getName()));
		}
		
		return supportedLanguages;
		
	}
	
	/**
	 * Returns a MessageSource instance that contains all the language pack data.
	 */
	public MessageSource getMessageSource() {
		if(messageSource == null) {
			messageSource = new ReloadableResourceBundleMessageSource();
			// The "file:" prefix makes the message files load from the file system rather than the
			// classpath.
			messageSource.setBasenames(new String[]{String.format("file:%s", ConfigService.MESSAGES)});
			// The message files are read again from disk at most once per hour.
			messageSource.setCacheSeconds(3600);
			//Set default encoding to UTF-8
			messageSource.setDefaultEncoding("UTF-8");
		}
		
		return messageSource;
	}

	
}

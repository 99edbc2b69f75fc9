/*
 * Spring configuration for the web layer. After construction it adjusts the Jackson JSON and XML
 * converters. It also declares beans for Swagger 2 documentation, localized messages, a language
 * interceptor on invoice and report paths, request logging, a single-permit semaphore and a
 * formatter factory. The documentation metadata and the formatter factory read from the
 * ConfigService injected through the constructor.
 */
package rs.rensania.opensdc.config;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.filter.CommonsRequestLoggingFilter;
import org.springframework.web.servlet.handler.MappedInterceptor;

import rs.rensania.opensdc.model.configuration.ValueObject;
import rs.rensania.opensdc.rest.LanguageInterceptor;
import rs.rensania.opensdc.serialization.ValueObjectToStringSerializer;
import rs.rensania.opensdc.serialization.ZonedDateTimeToLocalDateTimeSerializer;
import rs.rensania.opensdc.service.ConfigService;
import rs.rensania.opensdc.service.MessageService;
import rs.rensania.opensdc.util.FormatterFactory;
import rs.rensania.opensdc.util.LocaleParser;

import springfox.bean.validators.configuration.BeanValidatorPluginsConfiguration;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger.web.DocExpansion;
import springfox.documentation.swagger.web.UiConfiguration;
import springfox.documentation.swagger.web.UiConfigurationBuilder;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@Configuration
@EnableSwagger2
@Import(BeanValidatorPluginsConfiguration.class)
public class Config {

    @Value("${application.description}")
    private String applicationDescription;

    @Value("${application.name}")
    private String applicationName;

    /**
     * Defaults to false when the property is absent; it decides whether ZonedDateTime gets the
     * local date-time serializer below.
     */
    @Value("${sdc-date-time-offset:false}")
    private boolean sdcDateTimeContainsTimeOffset;

    private final ConfigService configService;

    private final MappingJackson2HttpMessageConverter jsonConverter;

    private final MappingJackson2XmlHttpMessageConverter xmlConverter;


    @Autowired
    public Config(MappingJackson2HttpMessageConverter jsonConverter, MappingJackson2XmlHttpMessageConverter xmlConverter, ConfigService configService) {
        this.configService = configService;
        this.jsonConverter = jsonConverter;
        this.xmlConverter = xmlConverter;
    }

    /**
     * Runs once after constructor injection and registers the same module on the ObjectMapper of
     * both converters, so JSON and XML output share the custom serializers.
     */
    @PostConstruct
    public void configureObjectMapper() {
        jsonConverter.setDefaultCharset(StandardCharsets.UTF_8);
        xmlConverter.setDefaultCharset(StandardCharsets.UTF_8);

        SimpleModule module = new SimpleModule("CustomSerializer", Version.unknownVersion());
        module.addSerializer(ValueObject.class, new ValueObjectToStringSerializer());
        // When the property is false, ZonedDateTime values go through the local date-time
        // serializer; when true, the mapper's existing ZonedDateTime handling is left in place.
        if (!sdcDateTimeContainsTimeOffset) {
            module.addSerializer(ZonedDateTime.class, new ZonedDateTimeToLocalDateTimeSerializer());
        }
        jsonConverter.getObjectMapper().registerModules(new Module[]{module});
        xmlConverter.getObjectMapper().registerModules(new Module[]{module});
    }

    @Bean
    public Semaphore semaphore() {
        // One permit makes this a mutual-exclusion lock for whichever beans inject it.
        return new Semaphore(1);
    }

    @Bean
    public Docket api() {
        // Documents only handlers under the rs.rensania package; the regex matches every path, and
        // the default response messages are turned off.
        return new Docket(DocumentationType.SWAGGER_2)
                .useDefaultResponseMessages(false)
                .consumes(new HashSet<>(Arrays.asList("application/json", "application/xml")))
                .select()
                .apis(RequestHandlerSelectors.basePackage("rs.rensania"))
                .paths(PathSelectors.regex("/.*"))
                .build()
                .apiInfo(apiInfo());
    }

    private ApiInfo apiInfo() {
        // Title, version and contact details come from ConfigService, while the description comes
        // from the application.description property.
        return new ApiInfo(configService.getApplicationName(),
                applicationDescription,
                configService.getVersion(),
                null,
                new Contact(configService.getMake(),
                        configService.getMakeUrl(),
                        configService.getMakeContact()),
                null, null, Collections.emptyList());
    }

    @Bean
    public UiConfiguration uiConfig() {
        // The Swagger UI starts with each tag's operations listed.
        return UiConfigurationBuilder.builder().docExpansion(DocExpansion.LIST).build();
    }

    @Bean
    public MessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // The basename resolves to classpath:messages, so messages.properties and its locale
        // variants are loaded as UTF-8, with cached bundles rechecked after 3600 seconds.
        messageSource.setBasenames(String.format("classpath:%s", "messages"));
        messageSource.setCacheSeconds(3600);
        messageSource.setDefaultEncoding("UTF-8");
        return messageSource;
    }

    @Bean
    public MappedInterceptor languageInterceptor(final MessageService messageService) {
                // The interceptor applies only to these four patterns; ** matches any sub-path
                // below the report prefixes.
                return new MappedInterceptor(new String[]{"/api/v3/invoices",
                        "/agent/v3/invoices",
                        "/extension/v3/reports/**",
                        "/agent/v3/reports/**"},
                        new LanguageInterceptor(messageService, localeParser()));
    }

    @Bean
    public LocaleParser localeParser() {
        return new LocaleParser("journal");
    }

    @Bean
    public CommonsRequestLoggingFilter requestLoggingFilter() {
        CommonsRequestLoggingFilter crlf = new CommonsRequestLoggingFilter();
        crlf.setIncludeClientInfo(true);
        crlf.setIncludeQueryString(true);
        crlf.setIncludePayload(true);
        // Logged request bodies are cut to 10000 characters; client info and the query string are
        // logged as well.
        crlf.setMaxPayloadLength(10000);
        return crlf;
    }

    @Bean
    public FormatterFactory formatterFactory() {
        // The factory gets the same ConfigService instance this class uses for the API info.
        return new FormatterFactory(configService);
    }

}

/*
 * Contract for adding and removing Spring MVC SseEmitter instances held by an implementation.
 */
package rs.rensania.opensdc.service;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface NotificationService {

	void addEmitter(SseEmitter emitter);

	void removeEmitter(SseEmitter emitter);

}

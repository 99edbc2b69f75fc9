/*
 * Hook that builds a request object from a character stream.
 */
package rs.rensania.sdcagent.exchange;

import java.io.IOException;
import java.io.Reader;

@FunctionalInterface
public interface ExchangeCommandDeserializer<T> {

    T deserialize(Reader reader) throws IOException;
}

package examplehost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExampleHostTest {
    @Test
    void healthAnswersALoggedInUserAndRefusesAnonymous() throws Exception {
        try (HostRunner h = new HostRunner()) {
            var ok = h.get("alice", "/plugins/servlet/bas?action=health");
            assertEquals(200, ok.statusCode());
            assertTrue(ok.body().contains("\"status\":\"ok\""), ok.body());
            assertEquals(403, h.get(null, "/plugins/servlet/bas?action=health").statusCode());
        }
    }
}

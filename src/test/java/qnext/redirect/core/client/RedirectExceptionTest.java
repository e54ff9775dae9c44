package qnext.redirect.core.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The error reply of the redirect server (HTTP status other than 200) decodes into the code,
 * message and detail RedirectClient turns into an ActionHandler; anything else decodes to nothing.
 */
public class RedirectExceptionTest {

	@Test
	public void decodesTheServerErrorBodyAndIgnoresOtherBodies() {
		RedirectException e = new RedirectException("Forbidden",
			"<ERROR CODE=\"-2001\" MSG=\"unknown user\" DETAIL=\"uid 42\"/>".getBytes(StandardCharsets.UTF_8));
		assertEquals(-2001, e.getServerError().getErrorCode());
		assertEquals("unknown user", e.getErrorMessage());
		assertEquals("uid 42", e.getErrorDetail());

		for (String body : new String[] { "<html>Internal Server Error</html>", "not xml", "" }) {
			RedirectException other = new RedirectException("Error", body.getBytes(StandardCharsets.UTF_8));
			assertNull(body, other.getServerError());
		}
		assertNull(new RedirectException("Error", null).getServerError());
	}
}

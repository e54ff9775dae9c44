/*
 * Passes only when constructing LicenseVerifier throws an Exception, since fail's AssertionError
 * escapes the catch.
 */
package qnext.client;

import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseVerifierTest {
	@Test
	public void constructionFails() {
		try {
			new LicenseVerifier();
			fail("the licence check passed");
		} catch (Exception expected) {
		}
	}
}

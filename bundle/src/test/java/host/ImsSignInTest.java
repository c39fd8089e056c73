/*
 * Runs the user-account header component against the local ImsServer. Its headers must carry a
 * bearer token that server issued, plus the server's client id, and a token still valid must be
 * reused. Direct token requests must each get a fresh token, and a wrong secret must fail with an
 * IOException.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.ims.dto.IMSRequestDto;
import com.adobe.fmdita.ims.service.ImsOauthUserAccountHeadersImpl;
import java.io.IOException;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The sign-in headers of the user account, from the sign-in stand-in the settings point at. */
class ImsSignInTest {

    @Test
    void headersCarryATokenTheSignInServiceIssued() throws Exception {
        ImsOauthUserAccountHeadersImpl ims = TestHost.host().component(ImsOauthUserAccountHeadersImpl.class);
        Map<String, String> headers = ims.getHeaders();
        // Strips the Bearer prefix so the raw token can be looked up among the tokens the server
        // recorded as issued.
        String token = headers.get("Authorization").substring("Bearer ".length());
        assertTrue(ImsServer.ACCESS_TOKENS.contains(token));
        assertEquals(ImsServer.CLIENT_ID, headers.get("X-IMS-ClientId"));
        // the token is kept while it is valid
        assertEquals(headers.get("Authorization"), ims.getHeaders().get("Authorization"));
    }

    @Test
    void requestsAreFormsWithTheOAuthFieldNames() throws Exception {
        ImsOauthUserAccountHeadersImpl ims = TestHost.host().component(ImsOauthUserAccountHeadersImpl.class);
        // Two direct calls with the same client-credentials request must return different tokens.
        // So getImsResponseDTO asks the server every time, while getHeaders keeps its token.
        String first = ims.getImsResponseDTO(new IMSRequestDto("client_credentials", ImsServer.CLIENT_ID, ImsServer.CLIENT_SECRET, "openid")).getAccessToken();
        String second = ims.getImsResponseDTO(new IMSRequestDto("client_credentials", ImsServer.CLIENT_ID, ImsServer.CLIENT_SECRET, "openid")).getAccessToken();
        assertNotEquals(first, second);
    }

    @Test
    void aWrongSecretIsRefused() throws Exception {
        ImsOauthUserAccountHeadersImpl ims = TestHost.host().component(ImsOauthUserAccountHeadersImpl.class);
        // The server's refusal comes back as an IOException whose message includes the OAuth error
        // code invalid_client.
        IOException e = assertThrows(IOException.class,
                () -> ims.getImsResponseDTO(new IMSRequestDto("client_credentials", ImsServer.CLIENT_ID, "wrong", "openid")));
        assertTrue(e.getMessage().contains("invalid_client"));
    }
}

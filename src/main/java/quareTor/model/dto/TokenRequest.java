/*
 * Holds an email and password that Jackson serializes under the capitalized property names Email
 * and Password.
 */
package quareTor.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenRequest {

    @JsonProperty("Email")
    private String email;

    @JsonProperty("Password")
    private String password;

    public TokenRequest(String email, String password) {
        this.email = email;
        this.password = password;
    }

}

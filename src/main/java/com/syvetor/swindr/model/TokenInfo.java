/*
 * Session credentials; saveTokenInfo stores token and secret, while expires is not stored there.
 */
package com.syvetor.swindr.model;

public class TokenInfo {
    public String token;
    public String secret;
    public int expires;
}

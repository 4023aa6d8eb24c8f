/*
 * Declares no methods; HttpManager implements it for HTTP access.
 */
package com.valdalia.client.cache;

public interface HttpCache
{
    //http交互
}

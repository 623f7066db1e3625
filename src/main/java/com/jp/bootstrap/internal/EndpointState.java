package com.jp.bootstrap.internal;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host's API endpoint: the origins of the runtime settings in order of preference, the one in
 * use until expiresAt, and the ones that failed since. Read and written under lock.
 */
public final class EndpointState {
    public final Object lock = new Object();
    public List<URI> servers;
    public URI cachedUri;
    public long expiresAt;
    private final Set<URI> failed = new HashSet<>();

    public EndpointState(List<URI> servers) {
        this.servers = servers;
    }

    /** Drops origin and passes over it until every origin has failed. */
    public void invalidate(URI origin) {
        failed.add(origin);
        cachedUri = null;
        expiresAt = 0L;
    }

    /** The first origin that has not failed; once all have, they are all tried again. */
    URI next() {
        for (URI server : servers) {
            if (!failed.contains(server)) {
                return server;
            }
        }
        failed.clear();
        return servers.isEmpty() ? null : servers.get(0);
    }
}

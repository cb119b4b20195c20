package com.f4t.snapanimal.restmodel;

/**
 * Body of the request that creates a photo entry. It carries no fields and goes out as "{}"; the
 * file itself follows in a second request under the id from the Location header.
 */
public class RestImage {
}

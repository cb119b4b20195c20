package com.f4t.snapanimal.restmodel;

/**
 * Reply of the enrollment call. Its body is never read, so no key is mapped.
 */
public class RestSuiteEnrollmentResponse {
}

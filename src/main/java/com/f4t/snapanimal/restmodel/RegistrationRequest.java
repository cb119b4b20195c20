/*
 * An empty type with no fields; Gson serializes an instance as {}.
 */
package com.f4t.snapanimal.restmodel;

public class RegistrationRequest {
}

/*
 * Declares a NameServiceDescriptor type that adds no members of its own.
 */
package net.daltaza;

import sun.net.spi.nameservice.NameServiceDescriptor;

public class NameServiceProvider implements NameServiceDescriptor {
}

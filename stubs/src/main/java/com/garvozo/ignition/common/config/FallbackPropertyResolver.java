// Stand-in for the gateway host (com.garvozo.ignition): resolves through a resolver, else to a plain property of that name.
package com.garvozo.ignition.common.config;

public class FallbackPropertyResolver implements PropertyResolver {
    private final PropertyResolver delegate;

    public FallbackPropertyResolver() {
        this(null);
    }

    public FallbackPropertyResolver(PropertyResolver delegate) {
        this.delegate = delegate;
    }

    @Override
    public Property<?> resolve(String name) {
        Property<?> p = delegate == null ? null : delegate.resolve(name);
        return p != null ? p : new BasicProperty<>(name, Object.class);
    }
}

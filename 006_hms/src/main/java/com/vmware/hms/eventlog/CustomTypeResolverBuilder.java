/*
 * Configures Jackson type handling so non-final types are written with an "@type" property holding
 * the class name, replaced by an alias when classNameToAliasMap has one. The constructor builds
 * the reverse map once; idResolver then returns a ClassNameIdResolver subclass that consults the
 * forward map when writing and the reverse map when reading, before the validator checks the
 * resolved class.
 */
package com.vmware.hms.eventlog;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.ClassNameIdResolver;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Class-name based type resolution that writes and reads configured aliases instead of class names.
 * Reading accepts only the event classes' own types and java.util types (the collections events
 * carry).
 */
class CustomTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {

    private final Map<String, String> classNameToAliasMap;
    private final Map<String, String> aliasToClassNameMap;

    CustomTypeResolverBuilder(Map<String, String> classNameToAliasMap) {
        super(ObjectMapper.DefaultTyping.NON_FINAL, BasicPolymorphicTypeValidator.builder()
            .allowIfSubType("com.vmware.hms.event.")
            .allowIfSubType("java.util.")
            .build());
        this.classNameToAliasMap = (classNameToAliasMap != null)
            ? classNameToAliasMap
            : new HashMap<>();

        // If two class names share an alias, only the last one iterated survives here, so reading
        // that alias resolves to a single class.
        Map<String, String> aliasToIdMap = new HashMap<>();
        for (Map.Entry<String, String> entry : this.classNameToAliasMap
            .entrySet()) {
            aliasToIdMap.put(entry.getValue(), entry.getKey());
        }
        aliasToClassNameMap = aliasToIdMap;

        // CLASS id type is what makes idResolver choose the aliasing resolver below; the id goes
        // into a property named "@type".
        init(JsonTypeInfo.Id.CLASS, null);
        inclusion(JsonTypeInfo.As.PROPERTY);
        typeProperty(AbstractJacksonEventBinding.TYPE_PROPERTY);
    }

    @Override
    protected TypeIdResolver idResolver(MapperConfig<?> config,
        JavaType baseType, PolymorphicTypeValidator subtypeValidator,
        Collection<NamedType> subtypes, boolean forSer, boolean forDeser) {

        if (_customIdResolver != null) {
            return _customIdResolver;
        }
        // Without init the id type is unknown and no resolver can be chosen.
        if (_idType == null) {
            throw new IllegalStateException("Can not build, 'init()' not yet called");
        }

        if (_idType == JsonTypeInfo.Id.CLASS) {
            return new ClassNameIdResolver(baseType,
                config.getTypeFactory(), subtypeValidator) {

                @Override
                public String idFromValue(Object value) {
                    String id = super.idFromValue(value);
                    // For example, if "com.vmware.hms.event.Foo" maps to "foo", the JSON holds
                    // "@type":"foo"; unmapped classes keep the full class name.
                    String alias = classNameToAliasMap.get(id);
                    if (alias != null) {
                        return alias;
                    }
                    return id;
                }

                @Override
                public String idFromValueAndType(Object value,
                    Class<?> type) {
                    String id = super.idFromValueAndType(value, type);
                    String alias = classNameToAliasMap.get(id);
                    if (alias != null) {
                        return alias;
                    }
                    return id;
                }

                @Override
                public JavaType typeFromId(DatabindContext context,
                    String alias) throws IOException {
                    // Reverses the lookup: "foo" becomes "com.vmware.hms.event.Foo"; text with no
                    // alias entry passes through unchanged, so full class names still resolve.
                    String id = aliasToClassNameMap.get(alias);
                    if (id != null) {
                        alias = id;
                    }
                    return super.typeFromId(context, alias);
                }

            };
        }

        // Any other id type falls back to Jackson's default resolver.
        return super.idResolver(config, baseType, subtypeValidator,
            subtypes, forSer, forDeser);
    }
}

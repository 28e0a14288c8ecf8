// Stand-in for the maker's secret management integration: only the marker annotation that the
// property beans carry. It marks a property whose value comes from a secret store.
package com.dorsadex.secretmanagement.integration.spring.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface Secret {
}

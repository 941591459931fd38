/*
 * Strips properties that have Kotlin constructor defaults from the `required` lists of schemas
 * used by requests, acting first as a model converter and later as a whole-document customizer.
 * While models are being resolved, resolve lets the rest of the converter chain build each schema
 * and records, in a concurrent map keyed by schema name, the serialized names of optional
 * constructor properties of Kotlin classes. customise reads that map, so model resolution has to
 * finish before it runs. It walks request and response roots through schema references, works out
 * which request schemas must change, and writes relaxed copies. It replaces request-only schemas
 * in place, adds shared ones under a new name, and repoints request roots at those copies.
 */
package org.springdoc.core.customizers

import io.swagger.v3.core.converter.AnnotatedType
import io.swagger.v3.core.converter.ModelConverter
import io.swagger.v3.core.converter.ModelConverterContext
import io.swagger.v3.core.util.ModelCopy
import io.swagger.v3.oas.models.Components
import io.swagger.v3.oas.models.OpenAPI
import io.swagger.v3.oas.models.PathItem
import io.swagger.v3.oas.models.headers.Header
import io.swagger.v3.oas.models.media.Content
import io.swagger.v3.oas.models.media.Schema
import io.swagger.v3.oas.models.parameters.Parameter
import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaGetter
import org.springdoc.core.providers.ObjectMapperProvider
import org.springframework.core.Ordered
import tools.jackson.databind.JavaType
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Removes properties backed by Kotlin constructor defaults from the `required` lists of schemas
 * reachable from requests.
 *
 * Schemas that are also reachable from responses are copied under a `Request`-suffixed name,
 * so responses keep the original `required` lists.
 */
class KotlinRequestSchemaCustomizer(
    private val objectMapperProvider: ObjectMapperProvider
) : ModelConverter, GlobalOpenApiCustomizer, Ordered {

    /**
     * Serialized names of default-backed properties, by schema name.
     */
    private val defaultValueProperties: MutableMap<String, Set<String>> = ConcurrentHashMap()

    /**
     * Always returns the delegated schema unchanged; the only side effect is recording or clearing
     * the map entry for its schema name, taken from a local `$ref` or from the schema's name.
     */
    override fun resolve(
        type: AnnotatedType,
        context: ModelConverterContext,
        chain: Iterator<ModelConverter>
    ): Schema<*>? {
        // With no further converter left, this converter builds nothing itself and yields null.
        if (!chain.hasNext()) {
            return null
        }

        val resolvedSchema = chain.next().resolve(type, context, chain) ?: return null
        val schemaName = resolvedSchema.`$ref`?.let { schemaName(it) }
            ?: resolvedSchema.name
            ?: return resolvedSchema
        // Only named models registered in the context are tracked, because customise looks entries
        // up by component schema name.
        if (context.definedModels.containsKey(schemaName).not()) {
            return resolvedSchema
        }

        // Type construction can throw for unusual types; such schemas pass through without any
        // entry being recorded.
        val javaType = try {
            objectMapperProvider.jsonMapper().constructType(type.type)
        }
        catch (ex: Exception) {
            return resolvedSchema
        }
        // Only classes annotated with kotlin.Metadata qualify; Java classes and a null raw class
        // give false.
        val kotlinCandidate = javaType.rawClass?.annotations?.any {
            it.annotationClass.java.name == KOTLIN_METADATA
        } ?: false
        if (kotlinCandidate.not()) {
            return resolvedSchema
        }

        val properties = findDefaultValueProperties(javaType)
        if (properties.isEmpty()) {
            // The most recent conversion observed for a schema name is authoritative.
            defaultValueProperties.remove(schemaName)
        }
        else {
            // Replaces any earlier set, so a later resolution finding {"tags"} overrides an
            // earlier {"tags", "size"}.
            defaultValueProperties[schemaName] = properties
        }
        return resolvedSchema
    }

    /**
     * Relaxes `required` for default-backed properties in schemas reachable from requests and
     * redirects request references to the request-specific copies of shared schemas.
     */
    override fun customise(openApi: OpenAPI) {
        // Without components or schemas there is nothing to rewrite, and the document is left as
        // it is.
        val components = openApi.components ?: return
        val schemas = components.schemas ?: return

        // Keep only default-backed properties that the generated schema still lists as required.
        val requestOnlyRequiredProperties = HashMap<String, Set<String>>()
        for ((schemaName, schema) in schemas) {
            val defaultProperties = defaultValueProperties[schemaName] ?: continue
            // Includes inline allOf parts, so with defaults {"size", "tags"} and required ["id",
            // "size"] the kept set is {"size"}.
            val requiredProperties = schema.requiredLists().flatten().toSet()
            val relaxedProperties = defaultProperties.filterTo(LinkedHashSet(), requiredProperties::contains)
            if (relaxedProperties.isNotEmpty()) {
                requestOnlyRequiredProperties[schemaName] = relaxedProperties
            }
        }
        if (requestOnlyRequiredProperties.isEmpty()) {
            return
        }

        val requestRoots = mutableListOf<Root>()
        val responseRoots = mutableListOf<Root>()

        // Path operations count parameters and request bodies as request roots, and responses and
        // response headers as response roots.
        openApi.paths?.values?.forEach {
            collectRoots(it, components, requestRoots, responseRoots)
        }
        // Webhooks are collected with the two lists swapped, so their request bodies count as
        // response roots and their responses as request roots.
        openApi.webhooks?.values?.forEach {
            collectRoots(it, components, responseRoots, requestRoots)
        }

        // Caches each schema's directly referenced names so both traversals and the loop below
        // share them; unknown names map to an empty set.
        val reachable = HashMap<String, Set<String>>()
        val reachableOf = { schemaName: String ->
            reachable.getOrPut(schemaName) {
                schemas[schemaName]?.referencedSchemaNames() ?: emptySet()
            }
        }
        val requestSchemaNames = reachableNames(requestRoots, reachableOf)
        val responseSchemaNames = reachableNames(responseRoots, reachableOf)

        // Schemas that change for requests, including every request schema referencing one of them.
        val changed = requestOnlyRequiredProperties.keys.filterTo(HashSet()) { it in requestSchemaNames }
        // Repeats passes until one adds nothing, so changes spread up reference chains: if A
        // references B and B references C, and only C has relaxed properties, then B and A join
        // within one or two passes. Referencing schemas must change because their references may
        // need to point at renamed copies.
        var growing = changed.isNotEmpty()
        while (growing) {
            growing = false
            for (schemaName in requestSchemaNames) {
                if (schemaName !in changed && reachableOf(schemaName).any { it in changed }) {
                    changed.add(schemaName)
                    growing = true
                }
            }
        }
        if (changed.isEmpty()) {
            return
        }

        // Only schemas also used by responses get a separate request name.
        val renamed = LinkedHashMap<String, String>()
        // Sorted order keeps the names deterministic; uniqueName skips existing schema names and
        // names already assigned here, so Foo becomes FooRequest, or FooRequest1 if FooRequest
        // exists.
        for (schemaName in changed.sorted()) {
            if (schemaName in responseSchemaNames) {
                renamed[schemaName] = uniqueName("$schemaName$REQUEST_SUFFIX", schemas, renamed.values)
            }
        }

        // Request-only schemas are replaced in place; shared ones are added under their request name.
        for (schemaName in changed.sorted()) {
            // Names that never appear in the schemas map are skipped.
            val schema = schemas[schemaName] ?: continue
            // Works on a deep copy, so a shared schema keeps its original `required` list for
            // responses.
            val requestSchema = ModelCopy.deepCopy(schema)
            // Only schemas with relaxed properties of their own lose entries; schemas that changed
            // only through references just get their references rewritten.
            requestOnlyRequiredProperties[schemaName]?.let { requestSchema.requiredDifference(it) }
            requestSchema.replaceSchemaRefs(renamed)
            val requestName = renamed[schemaName]
            if (requestName == null) {
                // A request-only schema is overwritten under its own name, so existing references
                // to it already reach the relaxed version.
                schemas[schemaName] = requestSchema
                continue
            }
            // The name is updated only when the copy carries one.
            if (requestSchema.name != null) {
                requestSchema.name = requestName
            }
            schemas[requestName] = requestSchema
        }
        // With no renames, request roots already reach the updated schemas through unchanged
        // references.
        if (renamed.isEmpty()) {
            return
        }

        // Point request roots at the renamed request schemas.
        for (root in requestRoots) {
            // Roots are skipped when their slot holds no schema.
            val schema = root.get() ?: continue
            // Only roots that reference a renamed schema are replaced. The root schema is copied
            // before rewriting, so a schema object that is also held by a response root keeps its
            // original references.
            if (schema.referencedSchemaNames().any(renamed::containsKey)) {
                val requestSchema: Schema<*> = ModelCopy.deepCopy(schema)
                requestSchema.replaceSchemaRefs(renamed)
                root.set(requestSchema)
            }
        }
    }

    /**
     * Highest precedence.
     */
    override fun getOrder() = Ordered.HIGHEST_PRECEDENCE

    /**
     * Returns the serialized names of primary constructor properties that have a default value
     * and are not marked as required through `@Schema(requiredMode = REQUIRED)`.
     *
     * Any reflection failure yields an empty set, which disables the relaxation for the type.
     */
    private fun findDefaultValueProperties(javaType: JavaType): Set<String> {
        // Kotlin reflection can fail on some classes; both Exception and LinkageError fall back to
        // an empty set.
        val constructorProperties = try {
            val kClass = javaType.rawClass.kotlin
            // A class without a primary constructor has nothing to relax.
            val constructor = kClass.primaryConstructor ?: return emptySet()
            val properties = kClass.memberProperties.associateBy { it.name }

            // Only parameters with a default value count. Unnamed parameters and those without a
            // member property of the same name are dropped.
            constructor.parameters.mapNotNullTo(LinkedHashSet()) { parameter ->
                if (parameter.isOptional.not()) {
                    return@mapNotNullTo null
                }

                val name = parameter.name ?: return@mapNotNullTo null
                val property = properties[name] ?: return@mapNotNullTo null

                // Annotations of the constructor parameter, the property, its backing field and its getter.
                val annotations = listOf<KAnnotatedElement>(parameter, property).flatMap { it.annotations } +
                    listOfNotNull(property.javaField, property.javaGetter).flatMap { it.annotations.asList() }

                // A @Schema annotation with requiredMode REQUIRED in any of the four places keeps
                // the property required.
                val requiredByAnnotation = annotations.any { annotation ->
                    annotation is io.swagger.v3.oas.annotations.media.Schema &&
                        annotation.requiredMode == io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED
                }
                property.name.takeUnless { requiredByAnnotation }
            }
        }
        catch (ex: Exception) {
            return emptySet()
        }
        catch (ex: LinkageError) {
            // Reflection failures must not abort ModelConverter resolution.
            return emptySet()
        }
        // Skips Jackson introspection when no Kotlin property qualifies.
        if (constructorProperties.isEmpty()) {
            return constructorProperties
        }

        // Map the Kotlin property names to the names Jackson uses for them.
        val jsonProperties = try {
            // If introspection fails, the Kotlin names are returned as they are.
            objectMapperProvider.jsonMapper()
                ._serializationContext()
                .introspectBeanDescription(javaType)
                .findProperties()
        }
        catch (ex: Exception) {
            return constructorProperties
        }

        val serializedProperties = linkedSetOf<String>()
        val matchedProperties = hashSetOf<String>()
        // Each Jackson property whose internal name was collected adds its serialized name, so an
        // internal pageSize renamed to page_size is recorded as page_size.
        for (serializedProperty in jsonProperties) {
            if (serializedProperty.internalName in constructorProperties) {
                serializedProperties.add(serializedProperty.name)
                matchedProperties.add(serializedProperty.internalName)
            }
        }
        // Keep Kotlin names that Jackson did not report.
        constructorProperties.filterNotTo(serializedProperties) { it in matchedProperties }

        // Holds the serialized names first, then the Kotlin names that Jackson did not report.
        return serializedProperties
    }

    /**
     * Adds a root for each schema slot under the path item to the list playing each role.
     * References to request bodies, responses and callbacks are looked up in components by their
     * last path segment, and if that lookup finds nothing, the reference object itself is used.
     */
    private fun collectRoots(
        pathItem: PathItem,
        components: Components?,
        requestRoots: MutableList<Root>,
        responseRoots: MutableList<Root>
    ) {
        pathItem.parameters?.forEach { collectParameterRoot(it, components, requestRoots) }

        // Covers every HTTP method the path item defines.
        for (operation in pathItem.readOperations()) {
            operation.parameters?.forEach { collectParameterRoot(it, components, requestRoots) }

            // A request body held as a component reference is resolved, so its content is
            // collected from the component.
            val requestBody = operation.requestBody?.let { requestBody ->
                requestBody.`$ref`?.let { components?.requestBodies?.get(componentName(it)) } ?: requestBody
            }
            if (requestBody != null) {
                collectContentRoots(requestBody.content, requestRoots)
            }

            operation.responses?.values?.forEach { response ->
                val resolvedResponse = response.`$ref`?.let { components?.responses?.get(componentName(it)) } ?: response
                collectContentRoots(resolvedResponse.content, responseRoots)
                // Response header schemas count as response roots.
                resolvedResponse.headers?.values?.forEach { collectHeaderRoot(it, components, responseRoots) }
            }

            operation.callbacks?.values?.forEach { callback ->
                val resolvedCallback = callback.`$ref`?.let { components?.callbacks?.get(componentName(it)) } ?: callback
                // Callback path items recurse with the roles swapped, since the callback request
                // goes out from the API and its response comes back in.
                resolvedCallback.values.forEach { collectRoots(it, components, responseRoots, requestRoots) }
            }
        }
    }

    /**
     * Collects both the parameter's direct schema and any schemas under its content map.
     */
    private fun collectParameterRoot(parameter: Parameter, components: Components?, roots: MutableList<Root>) {
        val resolvedParameter = parameter.`$ref`?.let { components?.parameters?.get(componentName(it)) } ?: parameter
        // The root captures the resolved object, so setting it rewrites the component-level
        // parameter when the original was a reference.
        roots.add(Root({ resolvedParameter.schema }, { resolvedParameter.schema = it }))
        collectContentRoots(resolvedParameter.content, roots)
    }

    /**
     * Same as for parameters, for header objects, with referenced headers resolved through
     * components.
     */
    private fun collectHeaderRoot(header: Header, components: Components?, roots: MutableList<Root>) {
        val resolvedHeader = header.`$ref`?.let { components?.headers?.get(componentName(it)) } ?: header
        roots.add(Root({ resolvedHeader.schema }, { resolvedHeader.schema = it }))
        collectContentRoots(resolvedHeader.content, roots)
    }

    /**
     * Each media type's schema slot becomes one root; a null content map adds nothing.
     */
    private fun collectContentRoots(content: Content?, roots: MutableList<Root>) {
        content?.values?.forEach { mediaType ->
            roots.add(Root({ mediaType.schema }, { mediaType.schema = it }))
        }
    }

    /**
     * Breadth-first search from the names that root schemas reference. The result holds component
     * names only, not the inline root schemas, and result.add stops cycles.
     */
    private fun reachableNames(roots: List<Root>, reachableOf: (String) -> Set<String>): Set<String> {
        val result = linkedSetOf<String>()
        val queue = ArrayDeque<String>()
        for (schema in roots.mapNotNull { it.get() }) {
            queue.addAll(schema.referencedSchemaNames())
        }

        while (queue.isNotEmpty()) {
            val schemaName = queue.removeFirst()
            if (result.add(schemaName)) {
                queue.addAll(reachableOf(schemaName))
            }
        }
        return result
    }

    /**
     * Collects local component references and discriminator mapping targets from the whole
     * subschema tree; other references are ignored.
     */
    private fun Schema<*>.referencedSchemaNames(): Set<String> {
        val result = linkedSetOf<String>()
        visitSchemas { schema ->
            schema.`$ref`?.let { ref -> schemaName(ref)?.let { result.add(it) } }
            schema.discriminator?.mapping?.values?.forEach { value ->
                mappedName(value)?.let { result.add(it) }
            }
        }
        return result
    }

    /**
     * Rewrites local references and discriminator mappings in place for every name in
     * replacements; names not listed are left alone.
     */
    private fun Schema<*>.replaceSchemaRefs(replacements: Map<String, String>) {
        visitSchemas { schema ->
            schema.`$ref`?.let { ref ->
                schemaName(ref)?.let { name ->
                    replacements[name]?.let { schema.`$ref` = "#/components/schemas/$it" }
                }
            }
            schema.discriminator?.mapping?.let { mapping ->
                for (entry in mapping.entries) {
                    // Mappings may hold full schema references or bare schema names.
                    val modelName = mappedName(entry.value) ?: continue
                    val newName = replacements[modelName] ?: continue
                    // Keeps the form of the mapping value, so a full reference stays a full
                    // reference and a bare name stays bare.
                    entry.setValue(
                        if (entry.value.startsWith("#/components/schemas/")) "#/components/schemas/$newName" else newName
                    )
                }
            }
        }
    }

    /**
     * Edits the schema and its inline allOf parts. With required ["id", "size"] and removed
     * {"size"}, the list becomes ["id"]; a list left empty becomes null.
     */
    private fun Schema<*>.requiredDifference(removed: Set<String>) {
        for (target in listOf<Schema<*>>(this) + (allOf ?: emptyList()).filter { it.`$ref` == null }) {
            val requiredList = target.required ?: continue
            val remaining = requiredList.filterNot { it in removed }
            if (remaining.size != requiredList.size) {
                target.required = remaining.ifEmpty { null }
            }
        }
    }

    /**
     * Uses the same targets as requiredDifference, so what customise reads as required matches
     * what it later removes.
     */
    private fun Schema<*>.requiredLists(): List<List<String>> {
        // The schema's own `required` list and those of its inline `allOf` parts.
        return (listOf<Schema<*>>(this) + (allOf ?: emptyList()).filter { it.`$ref` == null })
            .mapNotNull { it.required }
    }

    /**
     * Breadth-first walk over every subschema slot, calling visitor once for each distinct schema
     * object, parent before children.
     */
    private fun Schema<*>.visitSchemas(visitor: (Schema<*>) -> Unit) {
        // Identity-based, so shared or cyclic subschemas are visited once.
        val visited = Collections.newSetFromMap(IdentityHashMap<Schema<*>, Boolean>())
        val queue = ArrayDeque<Schema<*>>()
        queue.add(this)

        while (queue.isNotEmpty()) {
            val schema = queue.removeFirst()
            if (visited.add(schema).not()) {
                continue
            }

            visitor(schema)
            schema.properties?.values?.let(queue::addAll)
            schema.patternProperties?.values?.let(queue::addAll)
            schema.dependentSchemas?.values?.let(queue::addAll)
            schema.allOf?.let(queue::addAll)
            schema.anyOf?.let(queue::addAll)
            schema.oneOf?.let(queue::addAll)
            schema.prefixItems?.let(queue::addAll)
            (schema.additionalProperties as? Schema<*>)?.let(queue::add)
            listOfNotNull(
                schema.items,
                schema.not,
                schema.contains,
                schema.propertyNames,
                schema.unevaluatedItems,
                schema.unevaluatedProperties,
                schema.getIf(),
                schema.getThen(),
                schema.getElse()
            ).forEach(queue::add)
        }
    }

    /**
     * Returns [candidate], or [candidate] followed by the first counter that is neither a schema name
     * nor already reserved.
     */
    private fun uniqueName(candidate: String, schemas: Map<String, Schema<*>>, reserved: Collection<String>): String {
        var name = candidate
        var index = 1
        while (name in schemas || name in reserved) {
            // Yields candidate1, candidate2 and so on, for example FooRequest1 and then
            // FooRequest2.
            name = candidate + index++
        }
        return name
    }

    /**
     * A getter and a setter for one schema slot, so repointing can replace a schema inside
     * whichever object holds it.
     */
    private class Root(
        val get: () -> Schema<*>?,
        val set: (Schema<*>) -> Unit
    )

    private companion object {
        /**
         * Name of the annotation the Kotlin compiler puts on Kotlin classes.
         */
        const val KOTLIN_METADATA = "kotlin.Metadata"

        // Suffix of request-specific copies of shared schemas.
        const val REQUEST_SUFFIX = "Request"

        /**
         * Returns null for references outside the local component schemas.
         */
        fun schemaName(ref: String): String? =
            if (ref.startsWith("#/components/schemas/")) ref.substring("#/components/schemas/".length) else null

        /**
         * Resolves a discriminator mapping value, given either as a schema reference or as a bare schema name.
         */
        fun mappedName(value: String): String? =
            if (value.startsWith("#")) schemaName(value) else value.takeUnless { '/' in it }

        /**
         * Takes the text after the last slash, which works for references to any component type.
         */
        fun componentName(ref: String): String = ref.substringAfterLast('/')
    }
}

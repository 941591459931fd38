package zalrivio.customizers.example

import io.swagger.v3.oas.annotations.media.DiscriminatorMapping
import io.swagger.v3.oas.annotations.media.Schema
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc
import org.springframework.test.web.servlet.MockMvc
import org.springframework.test.web.servlet.get
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/** Only sent, never returned: relaxed under its own name, and its notes point at NoteRequest. */
data class Batch(val notes: List<Note>, val label: String = "")

@Schema(
    discriminatorProperty = "kind",
    discriminatorMapping = [
        DiscriminatorMapping(value = "circle", schema = Circle::class),
        DiscriminatorMapping(value = "square", schema = Square::class)
    ],
    oneOf = [Circle::class, Square::class]
)
sealed interface Shape

data class Circle(val kind: String, val radius: Double, val label: String = "") : Shape

data class Square(val kind: String, val side: Double) : Shape

@RestController
class TestOnlyController {

    @PostMapping("/batches")
    fun batch(@RequestBody batch: Batch): Int = batch.notes.size

    @PostMapping("/shapes")
    fun shape(@RequestBody shape: Shape): Shape = shape
}

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApiDocsTest(@Autowired private val mockMvc: MockMvc) {

    /** The app's /v3/api-docs, read once per test. */
    private fun apiDocs(): JsonNode {
        val body = mockMvc.get("/v3/api-docs").andExpect { status { isOk() } }.andReturn().response.contentAsString
        return JsonMapper().readTree(body)
    }

    /** The node at a JSON pointer, as compact JSON text. */
    private fun JsonNode.json(pointer: String): String = at(pointer).toString()

    @Nested
    inner class SharedSchema {

        @Test
        fun `the request copy requires only the properties without defaults while the response keeps all`() {
            val docs = apiDocs()
            assertEquals("""["title"]""", docs.json("/components/schemas/NoteRequest/required"))
            assertEquals("""["pinned","tags","title"]""", docs.json("/components/schemas/Note/required"))
            assertEquals(
                "\"#/components/schemas/NoteRequest\"",
                docs.json("/paths/~1notes/post/requestBody/content/application~1json/schema/\$ref")
            )
            assertEquals(
                "\"#/components/schemas/Note\"",
                docs.json("/paths/~1notes/post/responses/200/content/*~1*/schema/\$ref")
            )
        }
    }

    @Nested
    inner class RequestOnlySchema {

        @Test
        fun `is relaxed in place and its nested shared schema points at the request copy`() {
            val docs = apiDocs()
            assertEquals("""["notes"]""", docs.json("/components/schemas/Batch/required"))
            assertEquals(
                "\"#/components/schemas/NoteRequest\"",
                docs.json("/components/schemas/Batch/properties/notes/items/\$ref")
            )
            assertEquals("", docs.json("/components/schemas/BatchRequest"))
        }
    }

    @Nested
    inner class Discriminator {

        @Test
        fun `mapping of the request copy points at the relaxed subtype`() {
            val docs = apiDocs()
            assertEquals("""["kind","radius"]""", docs.json("/components/schemas/CircleRequest/required"))
            assertEquals(
                "\"#/components/schemas/CircleRequest\"",
                docs.json("/components/schemas/ShapeRequest/discriminator/mapping/circle")
            )
            assertEquals(
                "\"#/components/schemas/Circle\"",
                docs.json("/components/schemas/Shape/discriminator/mapping/circle")
            )
        }
    }
}

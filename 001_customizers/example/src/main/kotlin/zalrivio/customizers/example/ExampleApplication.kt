/*
 * Example app for KotlinRequestSchemaCustomizer: a note is sent with only its title required,
 * while the notes that come back list every property as required in /v3/api-docs.
 */
package zalrivio.customizers.example

import org.springdoc.core.customizers.KotlinRequestSchemaCustomizer
import org.springdoc.core.providers.ObjectMapperProvider
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RestController
import java.util.concurrent.CopyOnWriteArrayList

@SpringBootApplication
class ExampleApplication {

    /**
     * The bean springdoc picks up both as a model converter and as an OpenAPI customizer.
     */
    @Bean
    fun kotlinRequestSchemaCustomizer(objectMapperProvider: ObjectMapperProvider) =
        KotlinRequestSchemaCustomizer(objectMapperProvider)
}

data class Note(
    val title: String,
    val pinned: Boolean = false,
    val tags: List<String> = emptyList()
)

@RestController
class NoteController {

    private val notes = CopyOnWriteArrayList<Note>()

    @PostMapping("/notes")
    fun add(@RequestBody note: Note): Note {
        notes.add(note)
        return note
    }

    @GetMapping("/notes")
    fun list(): List<Note> = notes
}

fun main(args: Array<String>) {
    runApplication<ExampleApplication>(*args)
}

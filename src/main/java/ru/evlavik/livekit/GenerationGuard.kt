package ru.evlavik.livekit

// True while the dispatch generation it was created for is still the current one.
internal class GenerationGuard(private val id: Long) : () -> Boolean {
    /**
     * Compares against the live counter, so an older dispatch reads false.
     */
    override fun invoke() = VoiceBridge.generation.get() == id
}

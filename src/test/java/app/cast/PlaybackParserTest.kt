package app.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackParserTest {
    @Test
    fun playbackBundleBecomesLoadCommand() {
        val load = PlaybackParser.parseMessage(
            """{"type":"playback.bundle","request_id":"tv_1","entry":{"variant_id":"v1","title":"T",
            "selected_episode_id":"e2","selected_episode_token":"k2",
            "episodes":[{"id":"e1","index":1,"token":"k1"},{"id":"e2","index":2,"token":"k2"},{"label":"no id"}],
            "line_options":[{"id":"l1","url":"http://a/1.m3u8","url_kind":"hls"},
              {"id":"l2","url":"http://a/2.mp4","url_kind":"mp4","selected":true,"headers":{"Referer":"r","Host":"h","X":""}}],
            "episode_pagination":{"offset":50,"limit":50,"total_count":120,"has_more":true}}}""",
        ) as CastLoadCommand
        assertEquals("tv_1", load.commandId)
        assertEquals(listOf("e1" to "k1", "e2" to "k2"), load.episodes.map { it.id to it.token })
        assertEquals(listOf("l1", "l2"), load.lineOptions.map { it.id })
        assertEquals("l2", load.lineId)
        assertEquals("http://a/2.mp4", load.url)
        assertEquals("mp4", load.urlKind)
        assertEquals(mapOf("Referer" to "r"), load.headers)
        assertEquals(listOf(50, 50, 120), listOf(load.episodeOffset, load.episodeLimit, load.episodeTotal))
        assertEquals(true, load.episodeHasMore)
        assertEquals(false, load.seamlessReplace)
    }

    @Test
    fun otherMessagesAndErrors() {
        assertEquals(ProtocolError("playback.bundle", """{"type":"playback.source"}"""), PlaybackParser.parseMessage("""{"type":"playback.source"}"""))
        assertTrue(PlaybackParser.parseMessage("not json") is ProtocolError)
        assertEquals(UnknownMessage("x.y", """{"type":"x.y"}"""), PlaybackParser.parseMessage("""{"type":"x.y"}"""))
        val page = PlaybackParser.parseMessage("""{"type":"episode.page","request_id":"p","variant_id":"v","episodes":[],"episode_offset":100,"episode_limit":50}""")
        assertEquals(EpisodePage("p", "v", emptyList(), 100, 50, null, null), page)
    }
}

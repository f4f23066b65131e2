/*
 * Exercises SettingsRepository on an in-memory database. ensureRuleAndFolderByUrl creates, or
 * reuses, one rule and folder per domain taken from a link, and findFolderIdByUrl matches later
 * links and subdomains against those rules. The smart-classification switch turns both off, and
 * extractDomainForUi normalizes typed input.
 */
package com.example.xget.data.repository

import com.example.xget.data.Repositories
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val repositories = Repositories()
    private val settings = repositories.settings

    @Test
    fun aNewDomainGetsAFolderAndRuleThatItsLinksAndSubdomainsFind() = runBlocking {
        val folder = settings.ensureRuleAndFolderByUrl("https://www.example.com/post/1")!!
        assertEquals("example", folder.name)
        assertEquals(folder.id, settings.findFolderIdByUrl("https://www.example.com/post/2"))
        assertEquals(folder.id, settings.findFolderIdByUrl("https://m.www.example.com/x"))
        assertNull(settings.findFolderIdByUrl("https://other.org/x"))
        // The same domain reuses its rule and folder.
        assertEquals(folder, settings.ensureRuleAndFolderByUrl("https://www.example.com/post/3"))
        assertEquals(1, settings.getAllRules().first().size)
    }

    @Test
    fun aRuleWhoseFolderWasDeletedGetsAFolderOfTheSameNameAgain() = runBlocking {
        val folder = settings.ensureRuleAndFolderByUrl("https://video.site.org/v")!!
        // Removes only the folder, through the DAO, leaving the rule pointing at a folder id that
        // no longer exists.
        repositories.db.folderDao().deleteFolder(folder.id)
        val recreated = settings.ensureRuleAndFolderByUrl("https://video.site.org/w")!!
        assertNotEquals(folder.id, recreated.id)
        assertEquals("site", recreated.name)
        assertEquals(recreated.id, settings.findFolderIdByUrl("https://video.site.org/z"))
    }

    @Test
    fun switchedOffItClassifiesNothing() = runBlocking {
        settings.ensureRuleAndFolderByUrl("https://example.com/a")!!
        settings.setSmartClassificationEnabled(false)
        assertNull(settings.findFolderIdByUrl("https://example.com/b"))
        // Switched off, ensureRuleAndFolderByUrl also creates nothing for a new domain and returns
        // null.
        assertNull(settings.ensureRuleAndFolderByUrl("https://new.net/c"))
    }

    @Test
    fun domainsAreTakenFromLinksAndBareHosts() {
        // Surrounding spaces are trimmed, case is lowered and the path is dropped. Blank input
        // gives null.
        assertEquals("example.com", settings.extractDomainForUi(" Example.COM/path "))
        assertEquals("a.b.c", settings.extractDomainForUi("https://a.b.c/x?y=1"))
        assertNull(settings.extractDomainForUi("   "))
    }
}

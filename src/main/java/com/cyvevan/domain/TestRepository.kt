/*
 * Wraps the test and association DAOs so that every write to a test also stamps its update time,
 * taken from the injected clock `now`. The status strings "draft", "done" and "deleted" set the
 * lifecycle. createDraft starts a test as draft, saving an association keeps or returns it to
 * draft, softDelete moves it to deleted, and restore picks done or draft from finalWord.
 * Association writes first look up the row already stored at the same level and position, so the
 * upsert reuses its id. Read methods pass straight through to the DAOs as one-shot lookups or
 * Flows.
 */
package com.cyvevan.domain

import com.cyvevan.data.db.AssociationDao
import com.cyvevan.data.db.TestDao
import com.cyvevan.data.entity.AssociationEntity
import com.cyvevan.data.entity.TestEntity
import kotlinx.coroutines.flow.Flow

/**
 * Тонкий слой над DAO: создание черновика, сохранение ассоциации (с пересчётом
 * статуса), фиксация финального слова. Текущее время берётся из `now`.
 */
class TestRepository(
    private val testDao: TestDao,
    private val associationDao: AssociationDao,
    /** Источник текущего времени, мс. По умолчанию — системные часы. */
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /** Создаёт новый черновик теста со слогом-стимулом и возвращает результат вставки. */
    suspend fun createDraft(stimulus: String): Long {
        // One timestamp feeds both createdAt and updatedAt, so a fresh draft has equal values.
        val t = now()
        return testDao.insert(
            TestEntity(
                stimulus = stimulus,
                finalWord = null,
                status = "draft",
                note = "",
                createdAt = t,
                updatedAt = t,
                deletedAt = null,
            ),
        )
    }

    suspend fun getTest(id: Long): TestEntity? = testDao.getById(id)

    suspend fun localIdForRemote(remoteId: String): Long? = testDao.idByRemoteId(remoteId)

    fun observeTest(id: Long): Flow<TestEntity?> = testDao.observeById(id)

    /** Завершённые тесты. */
    fun observeDone(): Flow<List<TestEntity>> = testDao.observeDone()

    /** Завершённые тесты из чужих общих папок. */
    fun observeForeignDone(): Flow<List<TestEntity>> = testDao.observeForeignDone()

    /** Поиск по завершённым тестам. Запрос экранируется для LIKE,
     *  флаги задают, в каких полях искать. */
    fun searchDone(
        query: String,
        inStimulus: Boolean,
        inResult: Boolean,
        inAssociations: Boolean,
    ): Flow<List<TestEntity>> {
        // The backslash is escaped first, so the escapes added for % and _ are not doubled. For
        // example, "5%_x" becomes "5\%\_x". This makes % and _ match literally when backslash is
        // the LIKE escape character.
        val escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
        // Wrapping in % on both sides turns the query into a substring match, for example
        // "%5\%\_x%".
        return testDao.searchDone("%$escaped%", inStimulus, inResult, inAssociations)
    }

    /** Импортированные тесты. */
    fun observeImported(): Flow<List<TestEntity>> = testDao.observeImported()

    /** Корзина: мягко удалённые тесты. */
    fun observeDeleted(): Flow<List<TestEntity>> = testDao.observeDeleted()

    /** Черновики. */
    fun observeDrafts(): Flow<List<TestEntity>> = testDao.observeDrafts()

    /**
     * Сохраняет ассоциацию на заданном уровне и позиции и переводит тест
     * в draft, сбрасывая deletedAt.
     */
    suspend fun saveAssociation(
        testId: Long,
        level: Int,
        position: Int,
        text: String,
    ) {
        // The id comes from storedId. Saving again at the same level and position reuses that
        // row's id, while a new slot gets 0.
        associationDao.upsert(
            AssociationEntity(
                id = storedId(testId, level, position),
                testId = testId,
                level = level,
                position = position,
                text = text,
            ),
        )
        val t = now()
        // Any save through this path puts the test back to draft and clears deletedAt, even if it
        // was done or in the trash. editAssociation is the path that leaves status alone.
        testDao.updateStatus(testId, "draft", deletedAt = null, updatedAt = t)
    }

    /** Id of the stored word at [level]/[position], or 0 (a new row) when there is none. */
    private suspend fun storedId(testId: Long, level: Int, position: Int): Long =
        associationDao.getForTest(testId).firstOrNull { it.level == level && it.position == position }?.id ?: 0

    /** Сохранённые ассоциации теста. */
    suspend fun getAssociations(testId: Long): List<AssociationEntity> =
        associationDao.getForTest(testId)

    /** Поток ассоциаций теста. */
    fun observeAssociations(testId: Long): Flow<List<AssociationEntity>> =
        associationDao.observeForTest(testId)

    /** Фиксирует финальное слово теста. */
    suspend fun finishTest(
        id: Long,
        finalWord: String,
    ) {
        // The word is passed as given and stamped with the current time from now().
        testDao.finishTest(id, finalWord, now())
    }

    /** Меняет финальное слово теста (с обрезкой пробелов). */
    suspend fun updateFinalWord(
        id: Long,
        finalWord: String,
    ) {
        testDao.updateFinalWord(id, finalWord.trim(), now())
    }

    /**
     * Меняет текст сохранённой ассоциации (с обрезкой пробелов) и обновляет
     * время изменения теста, не меняя его статус.
     */
    suspend fun editAssociation(
        testId: Long,
        level: Int,
        position: Int,
        text: String,
    ) {
        // This is the same row lookup as in saveAssociation, but the text is trimmed first.
        associationDao.upsert(
            AssociationEntity(
                id = storedId(testId, level, position),
                testId = testId,
                level = level,
                position = position,
                text = text.trim(),
            ),
        )
        // touch only bumps the update time, so a done test stays done after an edit.
        testDao.touch(testId, now())
    }

    /** Сохраняет примечание к тесту. */
    suspend fun updateNote(
        id: Long,
        note: String,
    ) {
        testDao.updateNote(id, note, now())
    }

    /**
     * Мягко удаляет тест в корзину: status=deleted, deletedAt и
     * updatedAt = now. Обратимо через [restore].
     */
    suspend fun softDelete(id: Long) {
        // now() is called twice, so deletedAt and updatedAt can differ slightly.
        testDao.updateStatus(id, "deleted", deletedAt = now(), updatedAt = now())
    }

    /**
     * Восстанавливает тест из корзины: в done, если есть финальное слово,
     * иначе в draft. deletedAt сбрасывается.
     */
    suspend fun restore(id: Long) {
        // If no test has this id, nothing is written.
        val t = getTest(id) ?: return
        // Any non-null finalWord, even an empty string, restores to done. A null finalWord gives
        // draft.
        val status = if (t.finalWord != null) "done" else "draft"
        testDao.updateStatus(id, status, deletedAt = null, updatedAt = now())
    }

    /** Окончательно удаляет тест, минуя корзину. */
    suspend fun purge(id: Long) {
        testDao.deleteById(id)
    }

    /** Сохраняет текст разбора результата и время его получения. */
    suspend fun saveAnalysis(
        id: Long,
        text: String,
        at: Long,
    ) {
        // `at` is the time the analysis was obtained, kept apart from the updatedAt stamp taken
        // from now().
        testDao.setAnalysis(id, text, at, now())
    }

    /**
     * Помечает тест как ждущий разбор (jobId), а при jobId == null снимает
     * отметку. `updatedAt` не меняется.
     */
    suspend fun setPendingAnalysisJob(
        id: Long,
        jobId: String?,
    ) {
        // Passing null clears the pending job id.
        testDao.setPendingAnalysisJob(id, jobId)
    }
}

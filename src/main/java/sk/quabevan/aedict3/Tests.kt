/*
 * Runs named checks that each return a result count, compares that count with an expected range,
 * and records a one-line outcome. Every check adds exactly one message, so messages also serves as
 * the count of tests run. A check that throws is counted as crashed, not failed. Two helpers turn
 * example searches and term queries into checks, and summary reports the totals.
 */
package sk.quabevan.aedict3

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.ranges.IntRange

import org.slf4j.LoggerFactory

import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.impl.MultiExamplesSearch
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict3.util.getStackTraceAsString

internal class Tests {
    public val messages : MutableList<String> = ArrayList()
    private var lastTestStart : Long = 0L
    private var failed = 0
    private var crashed = 0

    /**
     * For example, 5 tests with one failure and no crash give "Ran 5 tests, failed 1, crashed 0".
     */
    public val summary : String
        get() {
            if (allOk)
                return "All $testCount tests ran OK"
            else
                return "Ran $testCount tests, failed $failed, crashed $crashed"
        }

    private val allOk : Boolean
        get() = failed == 0 && crashed == 0

    private val testCount : Int
        get() = messages.size

    fun test(testName : String, expectedResultCount : IntRange, test : () -> Int) {
        // The duration measured from here covers only the test block, for both passing and
        // crashing runs.
        lastTestStart = System.currentTimeMillis()

        try {
            val resultCount = test()
            val testDuration = System.currentTimeMillis() - lastTestStart

            // IntRange is inclusive, so with 1..3 the counts 1, 2 and 3 pass.
            val ok = expectedResultCount.contains(resultCount)
            if (!ok) {
                failed++
            }

            val msg = "${if (ok) "PASSED" else "FAILED"} (${testDuration} ms): $testName: got $resultCount results, expected $expectedResultCount"

            log.info(msg)
            messages.add(msg)
        } catch (e : Throwable) {
            val testDuration = System.currentTimeMillis() - lastTestStart

            val msg = "CRASHED (${testDuration} ms): $testName: threw exception: ${e.getStackTraceAsString()}"

            log.error(msg)
            messages.add(msg)
            crashed++
        }
    }

    fun testExampleSearch(query : DBQuery, expectedResultCount : Int) {
        // An exact count becomes a one-value range, e.g. 5 becomes 5..5.
        test("examples query $query", expectedResultCount.rangeTo(expectedResultCount))
        {
            MultiExamplesSearch.newSearch().findByQuery(query, query.toString(), 100, AtomicBoolean()).size
        }
    }

    public fun test(query : ITermQuery, expectedResultCount : IntRange) {
        // The query's toString serves as the test name, and the check's count is the size of the
        // search result.
        test(query.toString(), expectedResultCount, { query.search(AtomicBoolean()).size })
    }

    companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(Tests::class.java)
    }
}

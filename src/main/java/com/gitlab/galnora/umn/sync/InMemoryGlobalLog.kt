package com.gitlab.galnora.umn.sync

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A global log which keeps all records in memory.
 */
public class InMemoryGlobalLog {

    private val clients: CopyOnWriteArrayList<InMemoryGlobalLogClient> = CopyOnWriteArrayList()
    internal val log: CopyOnWriteArrayList<ByteArray> = CopyOnWriteArrayList()

    /**
     * Creates a new [GlobalLogClient] backed by this in-memory log implementation.
     */
    public fun newClient(): GlobalLogClient = InMemoryGlobalLogClient(this)

    @Synchronized
    internal fun startClient(client: InMemoryGlobalLogClient, retrieveLogFrom: Long): List<ByteArray> {
        clients.add(client)
        // Records are replayed from the given offset; an offset beyond the log size makes subList
        // throw.
        return log.subList(retrieveLogFrom.toInt(), log.size)
    }

    internal fun close(client: InMemoryGlobalLogClient) {
        clients.remove(client)
    }

    @Synchronized
    internal fun add(client: InMemoryGlobalLogClient, record: ByteArray) {
        log.add(record)
        // The adding client is told of the addition before any client receives the record,
        // including itself.
        client.addCallback()
        // The record is sent to every started client, so the sender also gets its own record back.
        clients.forEach { c -> c.onNewItem(record) }
    }
}

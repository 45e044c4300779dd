// Stand-in for the device's REST configuration daemon transactions (tm/transaction): POST opens a
// transaction and answers its transId, PATCH with state VALIDATING commits it, DELETE drops it.
package com.f5.mgmt.tm;

import com.f5.rest.common.RestOperation;
import com.f5.rest.common.RestServer;
import com.f5.rest.common.RestWorker;
import com.f5.rest.common.RestWorkerUriNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TransactionWorker extends RestWorker {
    public static final String WORKER_URI_PATH = "tm/transaction";

    public static class Transaction {
        public long transId;
        public String state;
    }

    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();

    @Override
    public void onStart(RestServer server) throws Exception {
        // Answers tm/transaction/<transId> as well.
        setPassThrough(true);
        super.onStart(server);
    }

    @Override
    protected void onPost(RestOperation request) {
        Transaction t = new Transaction();
        t.transId = lastId.incrementAndGet();
        t.state = "STARTED";
        transactions.put(t.transId, t);
        request.setBody(t);
        request.complete();
    }

    @Override
    protected void onPatch(RestOperation request) {
        Transaction t = find(request);
        if (t == null) {
            return;
        }
        Transaction patch = request.getTypedBody(Transaction.class);
        if (!"VALIDATING".equals(patch.state)) {
            request.fail(new IllegalArgumentException("Only state VALIDATING is accepted"));
            return;
        }
        // Committing here only sets COMPLETED and drops the transaction: no queued commands are
        // run, unlike the device, which applies the commands queued under the transaction's id.
        t.state = "COMPLETED";
        transactions.remove(t.transId);
        request.setBody(t);
        request.complete();
    }

    @Override
    protected void onDelete(RestOperation request) {
        Transaction t = find(request);
        if (t == null) {
            return;
        }
        transactions.remove(t.transId);
        request.setBody(t);
        request.complete();
    }

    private Transaction find(RestOperation request) {
        String path = request.getUri().getPath();
        Transaction t = null;
        try {
            t = transactions.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            // not a transaction id
        }
        if (t == null) {
            request.fail(new RestWorkerUriNotFoundException("No transaction at " + path));
        }
        return t;
    }
}

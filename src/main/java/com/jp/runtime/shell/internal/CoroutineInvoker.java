/*
 * Runs a two-argument coroutine block on a fixed receiver as a resumable step. The first resume
 * starts the block with this step as its continuation, the second resume returns the result it is
 * given, and any later resume fails.
 */
package com.jp.runtime.shell.internal;

public final class CoroutineInvoker extends ContinuationStep {

    public int state;

    public final hy receiver;

    public final CoroutineBlock block;

    public CoroutineInvoker(hy completion, ExecutionContext context, CoroutineBlock action, hy receiver2) {
        super(completion, context);
        block = action;
        receiver = receiver2;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        int i = state;
        if (i != 0) {
            if (i == 1) {
                state = 2;
                ResultUtils.throwOnFailure(result);
                return result;
            }
            CoroutineFailure.illegalState("This coroutine had already completed");
            return null;
        }
        // The state is set before the block runs, so the next resume takes the completion branch
        // instead of starting the block again.
        state = 1;
        ResultUtils.throwOnFailure(result);
        CoroutineBlock currentBlock = block;
        currentBlock.getClass();
        CoroutineScopeFactory.checkFunctionArity(2, currentBlock);
        return currentBlock.invoke(receiver, this);
    }
}

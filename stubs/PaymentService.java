/**
 * STAND-IN for the phone operator's paid-store (billing) service behind the mall, which is not
 * rebuilt here. It never takes a payment: every purchase answers unpaid.
 */
class PaymentService
{
    /**
     * Asks the store to charge for mall offer n; true only once the payment went through.
     */
    boolean purchase(final int offer) {
        return false;
    }
}

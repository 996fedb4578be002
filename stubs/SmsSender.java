/*
 * Stand-in for the paid-SMS billing service, which this build does not include. It sends no
 * message and answers every order as unpaid through SmsPurchase.onSmsResult(false), so
 * SmsPurchase shows its failure page and grants nothing.
 */
public final class SmsSender {
   private SmsPurchase owner;

   public SmsSender(SmsPurchase owner) {
      this.owner = owner;
   }

   // The billing service would probe the messaging API here and throw when it is absent; the
   // stand-in has nothing to open.
   public final void open(String url) throws ClassNotFoundException {
   }

   // Sends nothing and reports the order as not paid.
   public final void send(String number, String text, String port) {
      this.owner.onSmsResult(false);
   }
}

/*
 * Checks an SMS request, stores it in static fields and starts a sender thread; a static busy flag
 * refuses new requests until resetSending clears it.
 */
package unnamed;

public final class SmsSender
{
   private static boolean sending = false;
   private static String message = null;
   private static String phoneNumber = null;
   
   private SmsSender() {}

   /**
    * Each outcome returns a fixed message string.
    */
   public static String sendSms(final String sms, final String phone, final String s)
   {
      // A send in progress rejects the request before any other check.
      if (SmsSender.sending)
      {
         return "\u77ed\u4fe1\u901a\u9053\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5";
      }
      if (sms == null || sms.length() == 0)
      {
         return "\u53d1\u9001\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165";
      }
      if (!isValidPhone(phone))
      {
         return "\u624b\u673a\u53f7\u7801\u65e0\u6548\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165";
      }
      SmsSender.sending = true;
      // Message and number are kept where getMessage and getPhoneNumber return them.
      SmsSender.message = sms;
      SmsSender.phoneNumber = phone;
      new SmsSendThread().start();
      return "\u77ed\u4fe1\u5df2\u53d1\u9001";
   }

   /**
    * Accepts a leading '+' or '1' followed only by digits, e.g. "+12" and "1" pass while "12a" and
    * "0" fail.
    */
   public static boolean isValidPhone(final String phone)
   {
      if (phone == null || phone.length() == 0)
      {
         return false;
      }
      final char first = phone.charAt(0);
      if (first != '+' && first != '1')
      {
         return false;
      }
      for (int length = phone.length(), i = 1; i < length; ++i)
      {
         final char ch = phone.charAt(i);
         if (ch < '0' || ch > '9')
         {
            return false;
         }
      }
      return true;
   }

   static String getPhoneNumber()
   {
      return phoneNumber;
   }

   static String getMessage()
   {
      return message;
   }

   /**
    * Clears the busy flag whatever the argument and always returns false.
    */
   static boolean resetSending(final boolean b)
   {
      SmsSender.sending = false;
      return false;
   }
}

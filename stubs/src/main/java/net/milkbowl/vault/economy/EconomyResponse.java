// Stand-in for Vault's API (VaultAPI): not the real API, only the members the plug-in uses; see README "The stand-in host".
package net.milkbowl.vault.economy;

/** The outcome of a deposit or withdrawal: the amount asked, the balance after, and why it failed. */
public class EconomyResponse {
    /** Whether a transaction went through. */
    public enum ResponseType { SUCCESS, FAILURE }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    /** null on success */
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() { return type == ResponseType.SUCCESS; }
}

package whitelist;

/**
 * Domain suffixes that are never sent to the rating server (the vendor's own domains, as the
 * project's placeholders name them).
 */
public class DomainWhitelist {
    public static final String[] BLOCK_ALL_FREE_DOMAIN_WHITELIST = {".vendor.example", "addme.example"};
}

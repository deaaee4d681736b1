/**
 * Service object kept in GameData (AppHost.service()); no caller uses a member of it.
 */
public final class Service
{
}

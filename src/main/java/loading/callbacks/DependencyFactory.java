/*
 * Supplies a new LoadingViewModel on each get() call by resolving all seven injected providers at
 * that moment and passing their instances to the view model's constructor. The constructor only
 * stores the providers, so no dependency is created until get() runs, and each call yields fresh
 * instances from whatever the providers return.
 */
package loading.callbacks;

import data.remote.OrcaService;
import data.repository.audio.AudioRepository;
import data.repository.auth.AuthRepository;
import data.repository.livetv.LiveTvRepository;
import data.repository.message.MessageRepository;
import data.repository.pref.PrefRepository;
import data.repository.vod.VodRepository;

import javax.inject.Provider;

/** Builds a {@link LoadingViewModel} from its injected dependencies. */
public final class DependencyFactory implements Provider {

    /**
     * One provider per view model dependency, each resolved once per get() call.
     */
    public final Provider<OrcaService> orcaServiceProvider;
    public final Provider<PrefRepository> prefRepositoryProvider;
    public final Provider<AuthRepository> authRepositoryProvider;
    public final Provider<LiveTvRepository> liveTvRepositoryProvider;
    public final Provider<AudioRepository> audioRepositoryProvider;
    public final Provider<VodRepository> vodRepositoryProvider;
    public final Provider<MessageRepository> messageRepositoryProvider;

    /**
     * get() passes the resolved values in this parameter order (service, auth, live TV, VOD,
     * message, audio, pref), which differs from the field declaration order.
     */
    public DependencyFactory(Provider<OrcaService> orcaServiceProvider, Provider<AuthRepository> authRepositoryProvider, Provider<LiveTvRepository> liveTvRepositoryProvider, Provider<VodRepository> vodRepositoryProvider, Provider<MessageRepository> messageRepositoryProvider, Provider<AudioRepository> audioRepositoryProvider, Provider<PrefRepository> prefRepositoryProvider) {
        this.orcaServiceProvider = orcaServiceProvider;
        this.authRepositoryProvider = authRepositoryProvider;
        this.liveTvRepositoryProvider = liveTvRepositoryProvider;
        this.vodRepositoryProvider = vodRepositoryProvider;
        this.messageRepositoryProvider = messageRepositoryProvider;
        this.audioRepositoryProvider = audioRepositoryProvider;
        this.prefRepositoryProvider = prefRepositoryProvider;
    }

    @Override
    public Object get() {
        // Because the Provider is raw, the result is typed Object; no instance is cached, so every
        // call builds a new view model.
        return new LoadingViewModel(this.orcaServiceProvider.get(), this.authRepositoryProvider.get(), this.liveTvRepositoryProvider.get(), this.vodRepositoryProvider.get(), this.messageRepositoryProvider.get(), this.audioRepositoryProvider.get(), this.prefRepositoryProvider.get());
    }
}

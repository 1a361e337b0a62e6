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
     * Field names follow constructor argument position, not declaration order. seventhProvider is
     * the seventh argument, even though it is declared second.
     */
    public final Provider<OrcaService> firstProvider;
    public final Provider<PrefRepository> seventhProvider;
    public final Provider<AuthRepository> secondProvider;
    public final Provider<LiveTvRepository> thirdProvider;
    public final Provider<AudioRepository> sixthProvider;
    public final Provider<VodRepository> fourthProvider;
    public final Provider<MessageRepository> fifthProvider;

    public DependencyFactory(Provider<OrcaService> orcaServiceProvider, Provider<AuthRepository> authRepositoryProvider, Provider<LiveTvRepository> liveTvRepositoryProvider, Provider<VodRepository> vodRepositoryProvider, Provider<MessageRepository> messageRepositoryProvider, Provider<AudioRepository> audioRepositoryProvider, Provider<PrefRepository> prefRepositoryProvider) {
        this.firstProvider = orcaServiceProvider;
        this.secondProvider = authRepositoryProvider;
        this.thirdProvider = liveTvRepositoryProvider;
        this.fourthProvider = vodRepositoryProvider;
        this.fifthProvider = messageRepositoryProvider;
        this.sixthProvider = audioRepositoryProvider;
        this.seventhProvider = prefRepositoryProvider;
    }

    @Override
    public Object get() {
        // Every call builds a new LoadingViewModel and pulls a value from each provider. The
        // argument order must match LoadingViewModel's constructor, because swapping two providers
        // changes which dependency each parameter receives.
        return new LoadingViewModel(this.firstProvider.get(), this.secondProvider.get(), this.thirdProvider.get(), this.fourthProvider.get(), this.fifthProvider.get(), this.sixthProvider.get(), this.seventhProvider.get());
    }
}

/*
 * Builds the Activiti engine on the application's DataSource and Spring transaction manager, then
 * exposes the engine's repository, runtime, task and management services as beans. The
 * configuration feeds the factory bean, and the ProcessEngine that bean yields backs each service
 * bean. It starts the async job executor and wakes that executor only after the Spring transaction
 * commits. It also registers one global listener that receives every engine event.
 */
package com.vellalin.bpm.act.config;

import com.vellalin.bpm.act.listener.GlobalActivitiEventListener;

import java.util.Collections;

import javax.sql.DataSource;

import org.activiti.engine.ManagementService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.impl.asyncexecutor.DefaultJobManager;
import org.activiti.engine.impl.cfg.TransactionState;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.jobexecutor.AsyncJobAddedNotification;
import org.activiti.engine.impl.persistence.entity.JobEntity;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Activiti 引擎配置
 */
@Configuration
public class BpmEngineConfiguration {

    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration(DataSource dataSource, PlatformTransactionManager transactionManager,
                                                                       ApplicationContext applicationContext) {
        SpringProcessEngineConfiguration configuration = new SpringProcessEngineConfiguration();
        configuration.setDataSource(dataSource);
        configuration.setTransactionManager(transactionManager);
        // Creates or upgrades the engine tables at startup so they match the engine's schema.
        configuration.setDatabaseSchemaUpdate(SpringProcessEngineConfiguration.DB_SCHEMA_UPDATE_TRUE);
        // Turns on the async executor, which runs timers and asynchronous jobs on its own threads.
        configuration.setAsyncExecutorActivate(true);
        configuration.setJobManager(new DefaultJobManager() {
            /**
             * 引擎在命令上下文关闭时通知执行器，此时 Spring 事务尚未提交，执行器线程可能读不到新作业；改为事务提交后通知
             */
            @Override
            protected void hintAsyncExecutor(JobEntity job) {
                // Registers the notification's closed method as a commit listener; if the
                // transaction rolls back, it does not run and the executor is not told of the job.
                Context.getTransactionContext().addTransactionListener(TransactionState.COMMITTED, new AsyncJobAddedNotification(job, getAsyncExecutor())::closed);
            }
        });
        // The listener gets the ApplicationContext rather than beans, so it can look them up per
        // event after the engine exists.
        configuration.setEventListeners(Collections.singletonList(new GlobalActivitiEventListener(applicationContext)));
        return configuration;
    }

    /**
     * The factory bean yields the ProcessEngine that the service beans below take as a parameter.
     */
    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    @Bean
    public RepositoryService repositoryService(ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public TaskService taskService(ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }

    @Bean
    public ManagementService managementService(ProcessEngine processEngine) {
        return processEngine.getManagementService();
    }
}
